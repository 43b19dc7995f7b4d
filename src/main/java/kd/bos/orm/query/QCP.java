/*
 * Holds string constants for the comparison operators used by QFilter, such as in.
 */
package kd.bos.orm.query;

/**
 * 查询条件的比较符。
 */
public final class QCP {
	public static final String in = "in";

	private QCP() {
	}
}
