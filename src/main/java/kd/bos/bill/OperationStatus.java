/*
 * Three view states; BillOperationStatus adds SUBMIT and AUDIT for bills.
 */
package kd.bos.bill;

/**
 * 界面的操作状态
 */
public enum OperationStatus {
	ADDNEW,
	EDIT,
	VIEW
}
