/*
 * Floating open directions, each mapped to its lower-case string value, e.g. Left to "left".
 */
package kd.bos.form;

/**
 * 浮动打开的方向
 */
public enum FloatingDirection {
	Left("left"), Right("right"), Top("top"), Bottom("bottom");

	private final String value;

	FloatingDirection(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
