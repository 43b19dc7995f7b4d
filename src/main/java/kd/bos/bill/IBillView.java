/*
 * A form view that also accepts a bill status change.
 */
package kd.bos.bill;

import kd.bos.form.IFormView;

/**
 * 单据界面
 */
public interface IBillView extends IFormView {

	void setBillStatus(BillOperationStatus status);
}
