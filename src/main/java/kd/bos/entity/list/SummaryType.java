/*
 * Lists the column summary modes, each paired with a fixed integer code from 0 to 5.
 */
package kd.bos.entity.list;

/**
 * 数值列合计方式
 */
public enum SummaryType {
	NOT(0), SUM(1), MAX(2), MIN(3), AVG(4), COUNT(5);

	private final int value;

	SummaryType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
