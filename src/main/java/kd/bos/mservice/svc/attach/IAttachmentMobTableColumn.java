/*
 * Implementers open the mobile attachment upload view for one table row, given by index, along
 * with a lock flag.
 */
package kd.bos.mservice.svc.attach;

/**
 * 移动表格附件列：打开某行的移动端附件上传界面
 */
public interface IAttachmentMobTableColumn {

	void openMobEntryUploadView(int row, boolean lock);
}
