/*
 * Bill lifecycle states; BillShowParameter starts new parameters at ADDNEW.
 */
package kd.bos.bill;

/**
 * 单据的操作状态
 */
public enum BillOperationStatus {
	ADDNEW,
	EDIT,
	VIEW,
	SUBMIT,
	AUDIT
}
