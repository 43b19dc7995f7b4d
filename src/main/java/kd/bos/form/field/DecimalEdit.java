/*
 * Numeric field that adds an entry summary mode and reads the precision control field from its
 * bound DecimalProp.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.script.annotations.KSObject;

/**
 * 数值字段（金额、数量、价格等）
 */
@KSObject
public class DecimalEdit extends FieldEdit {
	private int summary;

	/** 单据体合计方式：0 不合计，1 求和，2 最大，3 最小，4 平均，5 计数 */
	@SimplePropertyAttribute
	public int getSummary() {
		return this.summary;
	}

	public void setSummary(int summary) {
		this.summary = summary;
	}

	/** 控制精度的字段（如币别、单位），取自绑定的数值属性 */
	public String getControlPropName() {
		IDataEntityProperty prop = getProperty();
		// Null when the bound property is missing or is not a DecimalProp.
		return prop instanceof DecimalProp ? ((DecimalProp) prop).getControlPropName() : null;
	}
}
