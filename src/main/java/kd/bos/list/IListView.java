package kd.bos.list;

import kd.bos.form.IFormView;

/**
 * 列表界面
 */
public interface IListView extends IFormView {

	/** 列表所列单据的表单标识 */
	String getBillFormId();
}
