package kd.bos.util;

/**
 * 字符串工具。
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		// Null counts as empty; a string of spaces does not.
		return str == null || str.length() == 0;
	}
}
