/*
 * Exchange-rate decimal field that can widen its display scale to fit the stored value.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 汇率字段。
 */
public class ExchangeRateProp extends DecimalProp {

	public ExchangeRateProp(String name) {
		super(name);
	}

	/**
	 * 显示时保证的小数位数：字段精度，行上的汇率有更多有效小数位时取其位数，以免汇率被截短。
	 *
	 * @param model      数据模型
	 * @param dataEntity 汇率所在的行（或单据）数据包
	 */
	public int getEnsureScale(IDataModel model, Object dataEntity) {
		int scale = getScale();
		// Only a data package that has this field is read; anything else gets the configured
		// scale.
		if (dataEntity instanceof DynamicObject && ((DynamicObject) dataEntity).containsProperty(getName())) {
			Object value = getValue(dataEntity);
			if (value instanceof BigDecimal) {
				// Trailing zeros are dropped first. With scale 4, the value 6.123456700 strips to
				// 6.1234567, so 7 is returned; 6.5000 strips to scale 1, so 4 stays.
				int valueScale = ((BigDecimal) value).stripTrailingZeros().scale();
				scale = Math.max(scale, valueScale);
			}
		}
		return scale;
	}
}
