// Stand-in for the host runtime's list view (IListView): a form view listing the rows of one bill form.
package kd.bos.stub;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class StubListView extends StubFormView implements IListView {

	public StubListView(String billFormId) {
		this(newListShowParameter(billFormId));
	}

	public StubListView(ListShowParameter showParameter) {
		super(showParameter);
	}

	private static ListShowParameter newListShowParameter(String billFormId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(billFormId);
		return parameter;
	}

	@Override
	public String getBillFormId() {
		return ((ListShowParameter) getFormShowParameter()).getBillFormId();
	}
}
