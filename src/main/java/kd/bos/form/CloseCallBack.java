/*
 * Serializable description of who handles a child form's closing: the handler class name, an
 * action id and an optional control key. Values are set through the two-argument constructor or
 * the setters.
 */
package kd.bos.form;

import java.io.Serializable;

/**
 * 子界面关闭回调：由界面按类名（及控件标识）找到处理者，传给它 actionId 与返回数据
 */
public class CloseCallBack implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;

	private String actionId;

	/**
	 * Set only through setControlKey; null by default.
	 */
	private String controlKey;

	public CloseCallBack() {
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}
}
