/*
 * Serializable record of who handles a confirm dialog's result, together with operation options.
 * The two-argument constructor records the control's runtime class name and key, or leaves both
 * null when no control is given.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 确认框关闭后的回调：按控件标识找回处理的控件；没有控件时 callBackId 是确认后要执行的操作，
 * operateOption 中的变量作为该操作的选项。可序列化为 JSON 存入页面缓存。
 */
public class ConfirmCallBackListener implements Serializable {

	private static final long serialVersionUID = 1L;

	private String callBackId;

	private String className;

	private String controlKey;

	/**
	 * Starts as an empty LinkedHashMap so options keep insertion order; setOperateOption replaces
	 * it without copying and accepts null.
	 */
	private Map<String, String> operateOption = new LinkedHashMap<>();

	/**
	 * Leaves every field except operateOption null, for filling through setters.
	 */
	public ConfirmCallBackListener() {
	}

	public ConfirmCallBackListener(String callBackId, Control control) {
		this.callBackId = callBackId;
		if (control != null) {
			// getClass().getName() records the concrete subclass of the control, not Control
			// itself.
			this.className = control.getClass().getName();
			this.controlKey = control.getKey();
		}
	}

	public String getCallBackId() {
		return callBackId;
	}

	public void setCallBackId(String callBackId) {
		this.callBackId = callBackId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}

	public Map<String, String> getOperateOption() {
		return operateOption;
	}

	public void setOperateOption(Map<String, String> operateOption) {
		this.operateOption = operateOption;
	}
}
