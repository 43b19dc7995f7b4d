/*
 * Handles what comes back from a client-side signing call made for a form view. After the client
 * returns, afterCallClientMethod takes one of two paths based on type. For Secondry, it builds a
 * SignCallbackEvent and hands it to listeners created from stored class names. Otherwise, it
 * reruns the operation named by operateKey and passes the signing results as option variables.
 * Both paths end by hiding the page loading mask, and both read the view, so setView must be
 * called before the client calls back.
 */
package kd.bos.form;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.LoadingType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.script.annotations.KSMethod;

/**
 * Jackson writes the concrete class name into the JSON, so a serialized callback can be read back
 * as this exact type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ClientCallback implements IClientCallback, Serializable {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(ClientCallback.class);
	/**
	 * 操作标识
	 */
	private String operateKey;

	private IFormView view;

	/**
	 * On the Standard path these entries are copied into the OperateOption. On the Secondry path
	 * the map itself is handed to the event.
	 */
	private Map<String, String> optionVariables = new HashMap<>();

	/**
	 * Only reached through its accessors. afterCallClientMethod works out its own first-save flag
	 * from the primary key instead.
	 */
	private boolean is_FirstSave;
	
	/**
	 * Defaults to Standard, so a callback built without setType reruns the operation rather than
	 * firing listeners.
	 */
	private SignClientType type = SignClientType.Standard;
	
	/**
	 * 插件回调监听器
	 */
	protected List<SignCallbackLisenter> signCallbackLisenter;
	/**
	 * 插件类集合
	 */
	private List<String> signCallbackPlugins = new ArrayList<>();
	/**
	 * 待签名原文
	 */
	private String clearText;
	/**
	 * 自定义参数
	 */
	private Map<String, String> customParameter = new HashMap<>();
	
	 /**
     * 签名的回调Id
     */
    private String callbackId;

	public ClientCallback() {

	}

	public ClientCallback(String operateKey) {
		this.operateKey = operateKey;
	}

	@Override
	public void afterCallClientMethod(ClientMethodResult ret) {
		try {
			log.info("当前调用类型为:" + (type == null ? null : type.getValue()));
			// A null type also falls through to the Standard branch.
			if (type != null && type == SignClientType.Secondry) {
				log.info("secondry 将触发插件签名回调事件.客户端签名结果为：" + ret.getSuccess() + ", 签名内容为："
						+ SerializationUtils.toJsonString(ret.getResult()));
				fireSignCallback(ret);
				log.info("插件调用结束");
			} else {
				boolean firstSave = false;
				Object pkValue = getView().getModel().getDataEntity().getPkValue();
				// A bill whose primary key prints as "0" or empty counts as not yet saved. For
				// example, a new bill with key 0 yields signFirstSave "true". List views always
				// yield "false".
				if (getView() instanceof IBillView && ("0".equals(pkValue.toString()) || StringUtils.isEmpty(pkValue.toString())))
					firstSave = true;
				IPageCache cache = getView().getService(IPageCache.class);
				if (ret.getSuccess()) {
					OperateOption option = OperateOption.create();
					// Set before the custom entries are copied, so a custom entry with the same
					// key is written over it. signResult, clearResult and signFirstSave are
					// written after the loop.
					option.setVariableValue("signCallbackFlag", "true");
					for (Map.Entry<String, String> entry : getOptionVariables().entrySet())
						option.setVariableValue(entry.getKey(), entry.getValue());
					option.setVariableValue("signResult", SerializationUtils.toJsonString(ret.getResult()));
					// The clear text here is read from the page cache under "clearText", not from
					// the clearText field that the Secondry path uses.
					option.setVariableValue("clearResult", cache.get("clearText"));
					option.setVariableValue("signFirstSave", String.valueOf(firstSave));
					getView().invokeOperation(getOperateKey(), option);
				} else {
					// A failed signature is only logged, and no operation is invoked.
					log.info(ResManager.loadKDString("客户端签名失败！", "ClientCallback_0", "bos-form-metadata", new Object[0]));
				}

			}
		} finally {
			// Runs in finally so the loading mask is hidden even if the operation or a listener
			// throws.
			showLoading(view, null, false);
		}
		

	}

	/**
	 * Queues a setPageLoading action for this page on the client view proxy. Passing visible false
	 * hides the mask.
	 */
	private void showLoading(IFormView view, String msg, boolean visible) {
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("text", msg);
		paraMap.put("type", LoadingType.Default.getType());
		paraMap.put("visible", visible);
		paraMap.put("pageId", view.getPageId());
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		proxy.addAction("setPageLoading", paraMap);
	}

	/**
	 * 触发回调事件
	 */
	public void fireSignCallback(ClientMethodResult ret) {
		SignCallbackEvent evt = new SignCallbackEvent(this, ret, getView(), this.clearText, optionVariables,
				getCustomParameter(), this.callbackId);
		// Listeners are created from the class names on each call and appended to any existing
		// list. A second call on the same object therefore adds each plugin again.
		loadSignCallbackLisenter();
		if (signCallbackLisenter != null) {
			log.info("插件监听器不为空，size：" + signCallbackLisenter.size());
			for (SignCallbackLisenter l : signCallbackLisenter)
				l.signCallback(evt);
		}
	}

	/**
	 * 将string类型转换为实际class类型
	 */
	private void loadSignCallbackLisenter() {
		for (String clzName : signCallbackPlugins) {
			if (clzName != null) {
				try {
					// The class is loaded without initialization through this class's loader. It
					// must have a no-argument constructor. Classes that do not implement
					// SignCallbackLisenter are skipped without error.
					Class<?> clz = Class.forName(clzName, false, ClientCallback.class.getClassLoader());
					if (!SignCallbackLisenter.class.isAssignableFrom(clz))
						continue;
					Object newInst = clz.newInstance();
					if (newInst instanceof SignCallbackLisenter) {
						SignCallbackLisenter listener = (SignCallbackLisenter) newInst;
						if (newInst instanceof IFormPlugin) {
							((IFormPlugin) listener).setView(getView());
						}
						if (signCallbackLisenter == null)
							signCallbackLisenter = new ArrayList<>();
						signCallbackLisenter.add(listener);
					}
				} catch (Exception e) {
					// Any failure shows a notification and then aborts with a KDException, so
					// plugins later in the list are not loaded.
					getView().showErrorNotification(ResManager.loadKDString("创建实例失败！", "ClientCallback_1", "bos-form-metadata", new Object[0]));
					throw new KDException(e, BosErrorCode.beanNotOfRequiredType, new Object[] {
							ResManager.loadKDString("创建实例失败", "ClientCallback_2",
									"bos-form-metadata", new Object[0]) });
				}
			}
		}
	}

	/**
	 * Only the class name is kept, not the instance. The listener is later re-created through its
	 * no-argument constructor, so any state set on the object passed here is lost.
	 */
	@KSMethod
	public void addSignCallbackLisenter(SignCallbackLisenter listener) {
		if (signCallbackPlugins == null)
			signCallbackPlugins = new ArrayList<>();
		signCallbackPlugins.add(listener.getClass().getName());
	}

	/**
	 * For a list view this returns the bill form id rather than the form id from the show
	 * parameter.
	 */
	private String getFormId() {
		String formId = getView().getFormShowParameter().getFormId();
		if ((getView() instanceof IListView))
			formId = ((IListView) getView()).getBillFormId();
		return formId;
	}

	public String getOperateKey() {
		return this.operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public Map<String, String> getOptionVariables() {
		return this.optionVariables;
	}

	public void setOptionVariables(Map<String, String> optionVariables) {
		this.optionVariables = optionVariables;
	}

	public IFormView getView() {
		return this.view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public boolean isFirstSave() {
		return this.is_FirstSave;
	}

	public void setFirstSave(boolean isFirstSave) {
		this.is_FirstSave = isFirstSave;
	}

	public SignClientType getType() {
		return type;
	}

	public void setType(SignClientType type) {
		this.type = type;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getClearText() {
		return clearText;
	}

	public void setClearText(String clearText) {
		this.clearText = clearText;
	}

	public Map<String, String> getCustomParameter() {
		return customParameter;
	}

	public void setCustomParameter(Map<String, String> customParameter) {
		this.customParameter = customParameter;
	}

	public List<SignCallbackLisenter> getSignCallbackLisenter() {
		return signCallbackLisenter;
	}

	public void setSignCallbackLisenter(List<SignCallbackLisenter> signCallbackLisenter) {
		this.signCallbackLisenter = signCallbackLisenter;
	}

	public List<String> getSignCallbackPlugins() {
		return signCallbackPlugins;
	}

	public void setSignCallbackPlugins(List<String> signCallbackPlugins) {
		this.signCallbackPlugins = signCallbackPlugins;
	}

	/**
	 * getValue returns "1" for Standard and "2" for Secondry. That code is what
	 * afterCallClientMethod logs.
	 */
	public static enum SignClientType {
		Standard("1"), Secondry("2");

		private String val;

		private SignClientType(String val) {
			this.val = val;
		}

		public String getValue() {
			return this.val;
		}
	}

}
