/*
 * Event that carries two string-keyed maps, the requested item and the target container, to a
 * CreateUIElemntListener; both are set once in the constructor and are only read afterwards.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 按实体项生成界面元素的事件：请求的item与目标容器
 */
public class CreateUIElemntByEntityItemEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so both maps are dropped when the event is serialized and come back as null after
	 * deserialization.
	 */
	private final transient Map<String, Object> item;

	private final transient Map<String, Object> container;

	public CreateUIElemntByEntityItemEvent(Object source, Map<String, Object> item, Map<String, Object> container) {
		super(source);
		this.item = item;
		this.container = container;
	}

	public Map<String, Object> getItem() {
		return item;
	}

	public Map<String, Object> getContainer() {
		return container;
	}
}
