/*
 * Decimal field for quantities; adds no behaviour beyond DecimalProp.
 */
package kd.bos.entity.property;

/**
 * 数量字段，精度由单位字段（{@link #getControlPropName()}）控制。
 */
public class QtyProp extends DecimalProp {

	public QtyProp(String name) {
		super(name);
	}
}
