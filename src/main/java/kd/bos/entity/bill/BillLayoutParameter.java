/*
 * Plain holder of an org id and a bill-type id for layout lookup; both default to 0.
 */
package kd.bos.entity.bill;

/**
 * 查找单据布局的条件：组织与单据类型。
 */
public class BillLayoutParameter {

	private long orgId;
	private long billTypeId;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getBillTypeId() {
		return billTypeId;
	}

	public void setBillTypeId(long billTypeId) {
		this.billTypeId = billTypeId;
	}
}
