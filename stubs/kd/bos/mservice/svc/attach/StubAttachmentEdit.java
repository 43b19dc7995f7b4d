// Stand-in for the attachment service's entry attachment field: opens the upload form of a row through the view.
package kd.bos.mservice.svc.attach;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;

public class StubAttachmentEdit extends Control implements IAttachmentEdit {

	public static final String UPLOAD_FORM = "bos_attachment_upload";

	@Override
	public void openEntryUploadView(int row, boolean lock) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(UPLOAD_FORM);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("fieldKey", getKey());
		parameter.setCustomParam("row", row);
		parameter.setCustomParam("lock", lock);
		getView().showForm(parameter);
	}
}
