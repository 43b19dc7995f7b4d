// Stand-in for the host runtime's bill view (IBillView): a form view whose show parameter is a BillShowParameter.
package kd.bos.stub;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;

public class StubBillView extends StubFormView implements IBillView {

	public StubBillView(String formId) {
		this(newBillShowParameter(formId));
	}

	public StubBillView(BillShowParameter showParameter) {
		super(showParameter);
	}

	private static BillShowParameter newBillShowParameter(String formId) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		loadFormConfig(parameter);
		return parameter;
	}

	@Override
	public void setBillStatus(BillOperationStatus status) {
		((BillShowParameter) getFormShowParameter()).setBillStatus(status);
	}
}
