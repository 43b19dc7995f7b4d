/*
 * Wraps one untyped value of a filter row, so a row's values can be kept as a list of objects.
 */
package kd.bos.entity.filter;

/**
 * 过滤行上的一个值。
 */
public class FilterValue {

	private Object value;

	public FilterValue() {
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
