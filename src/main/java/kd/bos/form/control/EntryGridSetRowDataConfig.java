/*
 * Mutable settings for filling entry rows from pasted number or name values. They hold name
 * support, disabled flags for filling and for adding rows, a view-refresh flag and a maximum row
 * size.
 */
package kd.bos.form.control;

/**
 * 分录按编码/名称粘贴行数据的配置；设置后取代页面缓存中的 BOS.setRowDataByNumber* 开关
 */
public class EntryGridSetRowDataConfig {

	/**
	 * Defaults: names supported, nothing disabled, no view refresh and maxRowSize 1000.
	 */
	private boolean supportName = true;

	private boolean disabled;

	private boolean addRowDisabled;

	private boolean updateView;

	private int maxRowSize = 1000;

	public boolean isSupportName() {
		return supportName;
	}

	public void setSupportName(boolean supportName) {
		this.supportName = supportName;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isAddRowDisabled() {
		return addRowDisabled;
	}

	public void setAddRowDisabled(boolean addRowDisabled) {
		this.addRowDisabled = addRowDisabled;
	}

	public boolean isUpdateView() {
		return updateView;
	}

	public void setUpdateView(boolean updateView) {
		this.updateView = updateView;
	}

	public int getMaxRowSize() {
		return maxRowSize;
	}

	public void setMaxRowSize(int maxRowSize) {
		this.maxRowSize = maxRowSize;
	}
}
