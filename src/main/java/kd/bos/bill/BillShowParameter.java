/*
 * Bill-specific open parameters layered on the primary key: page cache id, bill type id, bill
 * status, and a flag for turning off layout switching.
 */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

/**
 * 打开单据界面的参数
 */
public class BillShowParameter extends BaseShowParameter {
	/**
	 * Has a setter only; nothing here reads it back.
	 */
	private String cachePageId;
	private String billTypeId;
	/**
	 * New parameters start as ADDNEW. BillLayoutScheme copies this value into a fresh parameter.
	 */
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
	private boolean disableLayoutScheme;

	public void setCachePageId(String cachePageId) {
		this.cachePageId = cachePageId;
	}

	public String getBillTypeId() {
		return this.billTypeId;
	}

	public void setBillTypeId(String billTypeId) {
		this.billTypeId = billTypeId;
	}

	public BillOperationStatus getBillStatus() {
		return this.billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}

	public boolean isDisableLayoutScheme() {
		return this.disableLayoutScheme;
	}

	public void setDisableLayoutScheme(boolean disableLayoutScheme) {
		this.disableLayoutScheme = disableLayoutScheme;
	}
}
