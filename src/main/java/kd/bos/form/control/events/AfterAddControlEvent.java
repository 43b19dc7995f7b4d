/*
 * Event holding the parameter map passed after a control is added; the map is transient, so it is
 * lost if the event is serialized.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 设计器添加控件后的事件：客户端传来的参数
 */
public class AfterAddControlEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Map<String, Object> params;

	public AfterAddControlEvent(Object source, Map<String, Object> params) {
		super(source);
		this.params = params;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
