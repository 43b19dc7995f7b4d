/*
 * Immutable event handed to signature listeners, carrying the client method result, the view, the
 * clear text, the option and custom parameter maps, and a callback id.
 */
package kd.bos.form;

import java.util.EventObject;
import java.util.Map;

/**
 * 客户端签名回调事件
 */
public class SignCallbackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Result and view are transient, so they are dropped if the event is serialized and read back
	 * as null afterwards.
	 */
	private final transient ClientMethodResult result;

	private final transient IFormView view;

	private final String clearText;

	/**
	 * Maps are stored as passed, not copied, so later changes by the caller show through the
	 * getters.
	 */
	private final Map<String, String> optionVariables;

	private final Map<String, String> customParameter;

	private final String callbackId;

	public SignCallbackEvent(Object source, ClientMethodResult result, IFormView view, String clearText,
			Map<String, String> optionVariables, Map<String, String> customParameter, String callbackId) {
		super(source);
		this.result = result;
		this.view = view;
		this.clearText = clearText;
		this.optionVariables = optionVariables;
		this.customParameter = customParameter;
		this.callbackId = callbackId;
	}

	public ClientMethodResult getResult() {
		return result;
	}

	public IFormView getView() {
		return view;
	}

	public String getClearText() {
		return clearText;
	}

	public Map<String, String> getOptionVariables() {
		return optionVariables;
	}

	public Map<String, String> getCustomParameter() {
		return customParameter;
	}

	public String getCallbackId() {
		return callbackId;
	}
}
