/*
 * Confirm dialog types, each carrying an int code: Default is 0 and Save is 1.
 */
package kd.bos.form;

/**
 * 确认框的类型
 */
public enum ConfirmTypes {
	Default(0), Save(1);

	private final int value;

	ConfirmTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
