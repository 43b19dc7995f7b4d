/*
 * Describes a column showing a property of a referenced basedata record; NumberFormatProvider
 * reads its field, column key and dotted reference path.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 基础资料属性列（显示引用资料上的某个属性）的格式信息：按每行引用的资料对象取格式
 */
public class FmtBaseDataPropField {

	private IDataEntityProperty property;
	private String fieldKey;
	/**
	 * Dotted path relative to the referenced record; its last segment names the decimal property.
	 */
	private String refPropKey;

	/**
	 * @param property 基础资料字段
	 * @param fieldKey 列标识
	 * @param refPropKey 引用资料上的属性（可带点的路径）
	 * @param displayProp 显示属性
	 */
	public FmtBaseDataPropField(IDataEntityProperty property, String fieldKey, String refPropKey, String displayProp) {
		this.property = property;
		this.fieldKey = fieldKey;
		this.refPropKey = refPropKey;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getRefPropKey() {
		return refPropKey;
	}
}
