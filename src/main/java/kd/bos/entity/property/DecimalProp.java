/*
 * Base for BigDecimal fields. It carries a scale, the name of a field that can control precision,
 * and a summary target.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.entity.SummaryToField;

/**
 * 小数字段：精度、控制精度的字段（币别、单位）与合计写入字段。
 */
public class DecimalProp extends FieldProp {

	/**
	 * Ten decimal places until setScale is called; ExchangeRateProp treats this as its minimum
	 * display scale.
	 */
	private int scale = 10;
	private String controlPropName;
	private SummaryToField summaryToField;

	public DecimalProp(String name) {
		super(name, BigDecimal.class);
	}

	/** 小数位数。 */
	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	/** 控制精度的字段名（金额为币别，数量为单位）；没有时为 null。 */
	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}

	public SummaryToField getSummaryToField() {
		return summaryToField;
	}

	public void setSummaryToField(SummaryToField summaryToField) {
		this.summaryToField = summaryToField;
	}

	@Override
	public String getFilterControlType() {
		return "number";
	}
}
