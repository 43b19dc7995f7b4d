/*
 * Basedata reference to a currency; adds no behaviour of its own.
 */
package kd.bos.entity.property;

/**
 * 币别字段，决定金额字段的精度与货币符号。
 */
public class CurrencyProp extends BasedataProp {

	public CurrencyProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
