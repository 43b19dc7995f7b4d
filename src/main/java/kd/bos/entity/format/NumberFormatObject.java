/*
 * Holds one user's number formatting choices as a Jackson-bindable bean. Unknown JSON keys are
 * ignored instead of failing the read, and keys absent from the JSON leave the field initializers
 * in place.
 */
package kd.bos.entity.format;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户的数字格式：小数点、分组符、分组位数、是否分组、最少小数位
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NumberFormatObject {

	/**
	 * Defaults use a point as the decimal mark and a comma between digit groups of three, with
	 * grouping switched on.
	 */
	private String decimalSeparator = ".";
	private String groupingSeparator = ",";
	private int groupingSize = 3;
	private boolean groupingUsed = true;
	/**
	 * Stays 0 unless set, so by default no fraction digits are forced.
	 */
	private int minimumFractionDigits;

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public String getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(String groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public int getGroupingSize() {
		return groupingSize;
	}

	public void setGroupingSize(int groupingSize) {
		this.groupingSize = groupingSize;
	}

	public boolean isGroupingUsed() {
		return groupingUsed;
	}

	public void setGroupingUsed(boolean groupingUsed) {
		this.groupingUsed = groupingUsed;
	}

	public int getMinimumFractionDigits() {
		return minimumFractionDigits;
	}

	public void setMinimumFractionDigits(int minimumFractionDigits) {
		this.minimumFractionDigits = minimumFractionDigits;
	}
}
