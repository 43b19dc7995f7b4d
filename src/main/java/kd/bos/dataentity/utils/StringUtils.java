/*
 * Null-tolerant string helpers for emptiness, blankness, equality, joining and splitting.
 */
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具。
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		// Only null or length 0 is empty; " " is not empty, though isBlank treats it as blank.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 为 null、空串或只含空白字符时返回 true；非字符串对象按 toString() 判断。
	 */
	public static boolean isBlank(Object obj) {
		if (obj == null) {
			return true;
		}
		String str = obj.toString();
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	/**
	 * 用分隔符连接数组元素，null 元素按空串处理；数组为 null 时返回 null。
	 */
	public static String join(Object[] array, String separator) {
		if (array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			// A null separator joins with nothing: {"a", null, "b"} gives "a,,b" with "," and "ab"
			// with null.
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			if (array[i] != null) {
				sb.append(array[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 按整个分隔串拆分，丢弃空片段；str 为 null 时返回 null。
	 */
	public static String[] split(String str, String separator) {
		if (str == null) {
			return null;
		}
		List<String> parts = new ArrayList<>();
		// With no separator the string is trimmed and split on whitespace runs: " a  b " gives
		// ["a","b"], and "" gives an empty array after the empty piece is filtered.
		if (separator == null || separator.isEmpty()) {
			for (String s : str.trim().split("\\s+")) {
				if (!s.isEmpty()) {
					parts.add(s);
				}
			}
			return parts.toArray(new String[0]);
		}
		int start = 0;
		int idx;
		while ((idx = str.indexOf(separator, start)) >= 0) {
			// The separator is matched as literal text, not a regex, and empty pieces are skipped:
			// "a,,b" with "," gives ["a","b"], and ",a," gives ["a"].
			if (idx > start) {
				parts.add(str.substring(start, idx));
			}
			start = idx + separator.length();
		}
		// Adds the text after the last separator, if any remains.
		if (start < str.length()) {
			parts.add(str.substring(start));
		}
		return parts.toArray(new String[0]);
	}
}
