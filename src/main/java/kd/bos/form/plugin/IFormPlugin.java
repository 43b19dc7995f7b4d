/*
 * Contract for form plugins: they receive the view and may veto a field postback.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;

/**
 * 表单插件
 */
public interface IFormPlugin {

	/**
	 * Hands the plugin the view it serves.
	 */
	void setView(IFormView view);

	/** 字段值写入模型前；调用 e.setCancel(true) 取消本次赋值 */
	default void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	}
}
