/*
 * Describes one hyperlink in an operation column: its key, display name, visibility and lock flag,
 * each exposed as a simple property.
 */
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 操作列中的一个操作项（超链接），每行绑定数据时复制一份供插件按行修改
 */
public class OperationColItem {

	private String operationKey;
	private LocaleString operationName;
	/**
	 * Visible by default; locked defaults to false.
	 */
	private boolean visible = true;
	private boolean locked;

	public OperationColItem() {
	}

	/**
	 * Item must not be null. The flags are copied by value and the name reference is shared, not
	 * cloned; setting a new name on the copy leaves the source unchanged.
	 */
	public OperationColItem(OperationColItem item) {
		this.operationKey = item.operationKey;
		this.operationName = item.operationName;
		this.visible = item.visible;
		this.locked = item.locked;
	}

	@SimplePropertyAttribute
	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	@SimplePropertyAttribute
	public LocaleString getOperationName() {
		return operationName;
	}

	public void setOperationName(LocaleString operationName) {
		this.operationName = operationName;
	}

	@SimplePropertyAttribute
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@SimplePropertyAttribute
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
