/*
 * Event carrying an element type map and a target container map for building an interface element
 * by type. Both maps are transient and stored as passed, so the event shares them with the caller
 * and they are lost on serialization.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 按类型生成界面元素的事件：请求的elementType与目标容器
 */
public class CreateUIByTypeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Map<String, Object> elementType;

	private final transient Map<String, Object> container;

	public CreateUIByTypeEvent(Object source, Map<String, Object> elementType, Map<String, Object> container) {
		super(source);
		this.elementType = elementType;
		this.container = container;
	}

	public Map<String, Object> getElementType() {
		return elementType;
	}

	public Map<String, Object> getContainer() {
		return container;
	}
}
