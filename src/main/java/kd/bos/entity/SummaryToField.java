/*
 * Immutable pair of a header field key and a sum-type code for an entry total.
 */
package kd.bos.entity;

/**
 * 分录合计写入的单据头字段及合计方式（{@link kd.bos.entity.list.SummaryType} 的值）。
 */
public class SummaryToField {

	private String fieldKey;
	private int sumType;

	public SummaryToField(String fieldKey, int sumType) {
		this.fieldKey = fieldKey;
		this.sumType = sumType;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public int getSumType() {
		return sumType;
	}
}
