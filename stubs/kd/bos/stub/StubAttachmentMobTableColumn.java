// Stand-in for the attachment service's mobile table attachment column: opens the mobile upload form of a row through the view.
package kd.bos.stub;

import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.mservice.svc.attach.IAttachmentMobTableColumn;

public class StubAttachmentMobTableColumn extends MobTableColumn implements IAttachmentMobTableColumn {

	public static final String UPLOAD_FORM = "mob_attachment_upload";

	@Override
	public void openMobEntryUploadView(int row, boolean lock) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(UPLOAD_FORM);
		parameter.setCustomParam("fieldKey", getMobTableField());
		parameter.setCustomParam("row", row);
		parameter.setCustomParam("lock", lock);
		getView().showForm(parameter);
	}
}
