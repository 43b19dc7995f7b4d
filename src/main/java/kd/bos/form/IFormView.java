/*
 * Contract the host implements for a running form: it identifies the page and entity and exposes
 * services, the page cache and the data model. It looks up controls by key, starting from a root
 * control. It also sends view-level commands, such as showing forms, running operations,
 * refreshing controls and showing notifications or confirm boxes. The confirm overloads add a
 * title, confirm type, callback and custom button captions step by step.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * 表单界面：承载控件的运行时界面，由宿主实现
 */
public interface IFormView {

	/** 界面提供的服务：客户端代理、页面缓存、数据模型等 */
	<T> T getService(Class<T> serviceClass);

	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	/**
	 * Per-page string store; AbstractGrid keeps each grid's state here so it survives across
	 * requests.
	 */
	IPageCache getPageCache();

	IDataModel getModel();

	/** 按标识取界面上的控件，没有时为 null */
	<T extends Control> T getControl(String key);

	Control getRootControl();

	void showForm(FormShowParameter parameter);

	void invokeOperation(String operateKey, OperateOption option);

	void updateView();

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> meta);

	void showTipNotification(String message);

	/** 提示，显示 delay 毫秒 */
	void showTipNotification(String message, int delay);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showConfirm(String message, MessageBoxOptions options);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String title, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack);

	void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack);

	/**
	 * btnNames supplies custom button captions keyed by integer.
	 */
	void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNames);
}
