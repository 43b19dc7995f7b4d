/*
 * Base for plain single-value fields, filtered as text unless a subclass overrides that.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 简单值字段。
 */
public class FieldProp extends DynamicProperty implements IFieldHandle {

	public FieldProp(String name, Class<?> propertyType) {
		super(name, propertyType);
	}

	@Override
	public Object getBasePropDisplayValue(Object dataEntity) {
		// A null package yields null. A LocaleString value is turned into text, and any other
		// value is returned as read.
		if (dataEntity == null) {
			return null;
		}
		Object value = getValue(dataEntity);
		return value instanceof LocaleString ? value.toString() : value;
	}

	@Override
	public String getFilterControlType() {
		return "text";
	}
}
