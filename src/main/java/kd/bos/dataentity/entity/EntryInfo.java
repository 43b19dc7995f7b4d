/*
 * A mutable holder for one entry's batch position, filled by
 * DynamicObjectCollection.fetchEntryRows.
 */
package kd.bos.dataentity.entity;

/**
 * 分录分批加载信息：总行数（未知时为 null）、已加载批次的起始行与批大小。
 */
public class EntryInfo {

	/**
	 * Boxed so that an unknown total can be null; fetchEntryRows never sets it.
	 */
	private Integer rowCount;
	private int startRowIndex;
	private int pageSize;

	public EntryInfo() {
	}

	public EntryInfo(Integer rowCount, int startRowIndex, int pageSize) {
		this.rowCount = rowCount;
		this.startRowIndex = startRowIndex;
		this.pageSize = pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
