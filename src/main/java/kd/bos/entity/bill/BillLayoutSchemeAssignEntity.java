/*
 * Holds only the id of a layout scheme assignment.
 */
package kd.bos.entity.bill;

/**
 * 单据布局方案的分配记录。
 */
public class BillLayoutSchemeAssignEntity {

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
