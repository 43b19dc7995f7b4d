/*
 * Implementers open the attachment upload view for one entry row, given by index, along with a
 * lock flag.
 */
package kd.bos.mservice.svc.attach;

/**
 * 分录附件字段：打开某行的附件上传界面
 */
public interface IAttachmentEdit {

	void openEntryUploadView(int row, boolean lock);
}
