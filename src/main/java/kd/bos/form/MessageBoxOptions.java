/*
 * Button sets for a confirm box, each carrying its integer code.
 */
package kd.bos.form;

/**
 * 确认框的按钮组合
 */
public enum MessageBoxOptions {
	None(0), OK(1), OKCancel(2), YesNo(3);

	private final int value;

	MessageBoxOptions(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
