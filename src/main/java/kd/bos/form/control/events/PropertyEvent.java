/*
 * Event for a designer property. It carries the element id, metadata type, property name and a
 * parameter map, all final and set in the constructor. The same instance type is passed to each
 * PropertyListener handler.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * 设计器属性事件：元素、元数据类型、属性名及参数
 */
public class PropertyEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemId;

	private final String metaType;

	private final String propertyName;

	/**
	 * Only this field is transient: after serialization the three strings remain, but param comes
	 * back null.
	 */
	private final transient Map<String, Object> param;

	public PropertyEvent(Object source, String itemId, String metaType, String propertyName,
			Map<String, Object> param) {
		super(source);
		this.itemId = itemId;
		this.metaType = metaType;
		this.propertyName = propertyName;
		this.param = param;
	}

	public String getItemId() {
		return itemId;
	}

	public String getMetaType() {
		return metaType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Map<String, Object> getParam() {
		return param;
	}
}
