/*
 * Immutable column descriptor for NumberFormatProvider: the column property, its client key and
 * the name of the field controlling its format.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 需要格式化的列：列属性、列标识，以及控制其格式的属性名（币别、计量单位或时区组织）
 */
public class FmtField {

	private IDataEntityProperty property;
	private String fieldKey;
	/**
	 * Blank means no control field; NumberFormatProvider then formats only amount columns, with
	 * the main currency format.
	 */
	private String controlPropName;

	public FmtField(IDataEntityProperty property, String fieldKey, String controlPropName) {
		this.property = property;
		this.fieldKey = fieldKey;
		this.controlPropName = controlPropName;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getControlPropName() {
		return controlPropName;
	}
}
