/*
 * Mutable holder for one entry sort column: its name, a style code and optional display
 * properties.
 */
package kd.bos.entity.property.entryfilter;

/**
 * 分录排序项：列名与排序方式（1 升序，2 降序，0 不排序）
 */
public class EntrySortItemInfo {

	private String sortColumnName;
	/**
	 * Defaults to 0, the no-sort code, until setSortStyle is called.
	 */
	private int sortStyle;
	private String[] displayProps;

	public String getSortColumnName() {
		return sortColumnName;
	}

	public void setSortColumnName(String sortColumnName) {
		this.sortColumnName = sortColumnName;
	}

	public int getSortStyle() {
		return sortStyle;
	}

	public void setSortStyle(int sortStyle) {
		this.sortStyle = sortStyle;
	}

	/** 基础资料字段按这些显示属性排序，如 name */
	public String[] getDisplayProps() {
		return displayProps;
	}

	public void setDisplayProps(String[] displayProps) {
		this.displayProps = displayProps;
	}
}
