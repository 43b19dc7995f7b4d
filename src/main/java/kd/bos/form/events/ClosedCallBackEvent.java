/*
 * Event that passes a form view, an action id and arbitrary return data to close handlers; all
 * fields are final.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * 子界面关闭事件：source 为发起界面
 */
public class ClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String actionId;

	private final Object returnData;

	public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
		super(view);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public IFormView getView() {
		// The cast succeeds because the only constructor takes an IFormView as the source.
		return (IFormView) getSource();
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
