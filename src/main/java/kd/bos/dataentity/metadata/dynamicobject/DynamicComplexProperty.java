/*
 * Property whose value is one entity of another dynamic type, declared as DynamicObject, and
 * stored through the inherited DynamicProperty storage. getComplexType and
 * getDynamicComplexPropertyType return the same field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 复杂属性：值为另一类型的一个实体（如引用的基础资料）。
 */
public class DynamicComplexProperty extends DynamicProperty {

	private DynamicObjectType complexType;

	public DynamicComplexProperty() {
		setPropertyType(DynamicObject.class);
	}

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		super(name, DynamicObject.class);
		this.complexType = complexType;
	}

	/** 值的实体类型。 */
	public DynamicObjectType getComplexType() {
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return complexType;
	}
}
