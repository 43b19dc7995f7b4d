/*
 * Immutable triple tying a field name to a compare operator and a raw value, with no checks on any
 * part.
 */
package kd.bos.entity.filter;

/**
 * 一个字段在某比较符下的过滤值。
 */
public class CompareTypeValue {

	private String fieldName;
	private CompareTypeEnum compareType;
	private Object value;

	public CompareTypeValue(String fieldName, CompareTypeEnum compareType, Object value) {
		this.fieldName = fieldName;
		this.compareType = compareType;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public CompareTypeEnum getCompareType() {
		return compareType;
	}

	public Object getValue() {
		return value;
	}
}
