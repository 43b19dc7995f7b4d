/*
 * Entry display modes, each with the lowercase string used as its value.
 */
package kd.bos.form.control;

/**
 * 分录的显示视图：表格或卡片
 */
public enum EntryViewType {
	Grid("grid"), Card("card");

	private final String value;

	EntryViewType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
