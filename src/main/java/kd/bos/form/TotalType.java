/*
 * Modes for a grid's total row, each with the lowercase string sent as its value.
 */
package kd.bos.form;

/**
 * 表格合计行的显示方式：合计全部行、当前页或选中行
 */
public enum TotalType {
	All("all"), Page("page"), Selected("selected");

	private final String value;

	TotalType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * 按取值或名称（忽略大小写）取合计方式，无匹配时返回null
	 */
	public static TotalType createTotalType(String totalType) {
		if (totalType == null) {
			return null;
		}
		// Accepts either the value or the constant name in any case; for example, "PAGE" and
		// "page" both give Page, and anything else gives null.
		for (TotalType type : values()) {
			if (type.value.equalsIgnoreCase(totalType) || type.name().equalsIgnoreCase(totalType)) {
				return type;
			}
		}
		return null;
	}
}
