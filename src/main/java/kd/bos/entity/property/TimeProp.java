/*
 * Time field stored as an Integer count of seconds. timeToSecond turns numbers and clock text into
 * that integer and rejects anything else with a localized business exception. The field reports
 * "time" as its filter control type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 时间字段，值为当天零点起的秒数。
 */
public class TimeProp extends FieldProp {

	public TimeProp(String name) {
		super(name, Integer.class);
	}

	/**
	 * 把 "HH:mm" 或 "HH:mm:ss" 文本换成秒数；数值取整数，空值原样返回。
	 *
	 * @throws KDBizException 文本不是合法时间
	 */
	public static Object timeToSecond(Object value, String fieldName) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// Fractional numbers are truncated by intValue, e.g. 90.9 becomes 90.
			return ((Number) value).intValue();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			// Blank text returns the original value, whitespace included, not null and not the
			// trimmed text.
			return value;
		}
		String[] parts = text.split(":");
		// A bare digit string is taken as seconds already, e.g. "3600" gives 3600; "-5" does not
		// match and ends in the exception.
		if (parts.length == 1 && text.matches("\\d+")) {
			return Integer.parseInt(text);
		}
		if (parts.length == 2 || parts.length == 3) {
			try {
				int h = Integer.parseInt(parts[0].trim());
				int m = Integer.parseInt(parts[1].trim());
				int s = parts.length == 3 ? Integer.parseInt(parts[2].trim()) : 0;
				if (h >= 0 && h < 24 && m >= 0 && m < 60 && s >= 0 && s < 60) {
					// Example: "08:30" gives 8*3600+30*60 = 30600, and "23:59:59" gives 86399, the
					// largest accepted result.
					return h * 3600 + m * 60 + s;
				}
			} catch (NumberFormatException e) {
				// 落到下面的异常
			}
		}
		// Reached for out-of-range parts such as "24:00", for non-numeric parts, and for four or
		// more colon-separated parts.
		throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的时间格式不正确：%2$s",
				"TimeProp_0", "bos-entity-metadata"), fieldName, text));
	}

	@Override
	public String getFilterControlType() {
		return "time";
	}
}
