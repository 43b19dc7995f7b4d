// Stand-in for the host runtime's mobile view (IMobileView): a form view shown on the mobile client.
package kd.bos.stub;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class StubMobileView extends StubFormView implements IMobileView {

	public StubMobileView(String formId) {
		super(formId);
	}

	public StubMobileView(FormShowParameter showParameter) {
		super(showParameter);
	}
}
