/*
 * Decimal field for money amounts; adds no behaviour beyond DecimalProp.
 */
package kd.bos.entity.property;

/**
 * 金额字段，精度由币别字段（{@link #getControlPropName()}）控制。
 */
public class AmountProp extends DecimalProp {

	public AmountProp(String name) {
		super(name);
	}
}
