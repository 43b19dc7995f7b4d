/*
 * Confirm box results, each carrying the integer button value it stands for.
 */
package kd.bos.form;

/**
 * 确认框的结果（按钮值）
 */
public enum MessageBoxResult {
	OK(1), Cancel(2), Yes(6), No(7);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
