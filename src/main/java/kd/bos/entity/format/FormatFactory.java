/*
 * Turns a user's stored format settings into java.text formatters. getFormat(long) reads the
 * user's number, currency, time and date settings from the internationalisation service into a
 * FormatObject, keeping defaults for anything missing. get(type) then picks a factory whose
 * getFormat builds a DecimalFormat from that object. Both concrete factories share
 * createDecimalFormat and differ only in fraction digits and prefix.
 */
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;
import java.util.Map;

import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * 按格式类型生成 java.text.Format；并按用户的国际化设置生成 FormatObject
 */
public abstract class FormatFactory {

	/**
	 * 按用户格式生成格式器
	 */
	public abstract Format getFormat(FormatObject formatObject);

	public static FormatFactory get(FormatTypes type) {
		// Only Currency gets the currency factory. Every other type falls back to the number
		// factory.
		switch (type) {
		case Currency:
			return new CurrencyFormatFactory();
		default:
			return new NumberFormatFactory();
		}
	}

	/**
	 * 用户的格式设置（国际化服务中的 numberFormat、currencyFormat、timeFormat、dateFormat），缺项取默认
	 */
	@SuppressWarnings("unchecked")
	public static FormatObject getFormat(long userId) {
		FormatObject result = new FormatObject();
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		// A missing service, or no stored settings, returns the defaults unchanged.
		Map<String, Object> userFormat = inteService == null ? null : inteService.getUserFormat(userId);
		if (userFormat == null) {
			return result;
		}
		Object number = userFormat.get("numberFormat");
		if (number instanceof Map) {
			// Each section is applied only if it is a map. Values of any other type are ignored.
			fill(result.getNumberFormat(), (Map<String, Object>) number);
		}
		Object currency = userFormat.get("currencyFormat");
		if (currency instanceof Map) {
			fill(result.getCurrencyFormat(), (Map<String, Object>) currency);
			// The symbol is read from inside the currency section, not from a top-level key.
			Object symbol = ((Map<String, Object>) currency).get("currencySymbols");
			if (symbol != null) {
				result.getCurrencyFormat().setCurrencySymbols(symbol.toString());
			}
		}
		Object time = userFormat.get("timeFormat");
		// Time settings are nested: the pattern sits under timeFormat inside the timeFormat
		// section.
		if (time instanceof Map && ((Map<String, Object>) time).get("timeFormat") != null) {
			result.getTimeFormat().setTimeFormat(((Map<String, Object>) time).get("timeFormat").toString());
		}
		// Unlike the others, the date format is a plain string at the top level.
		if (userFormat.get("dateFormat") != null) {
			result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
		}
		return result;
	}

	private static void fill(NumberFormatObject target, Map<String, Object> source) {
		// Only keys present with non-null values overwrite defaults. A non-numeric groupingSize or
		// minimumFractionDigits throws NumberFormatException from Integer.parseInt.
		if (source.get("decimalSeparator") != null) {
			target.setDecimalSeparator(source.get("decimalSeparator").toString());
		}
		if (source.get("groupingSeparator") != null) {
			target.setGroupingSeparator(source.get("groupingSeparator").toString());
		}
		if (source.get("groupingSize") != null) {
			target.setGroupingSize(Integer.parseInt(source.get("groupingSize").toString()));
		}
		if (source.get("groupingUsed") != null) {
			target.setGroupingUsed(Boolean.parseBoolean(source.get("groupingUsed").toString()));
		}
		if (source.get("minimumFractionDigits") != null) {
			target.setMinimumFractionDigits(Integer.parseInt(source.get("minimumFractionDigits").toString()));
		}
	}

	static DecimalFormat createDecimalFormat(NumberFormatObject nfo) {
		// Locale.ROOT supplies fixed base symbols. Only the first character of each configured
		// separator is used, so ' ,' yields a space.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		if (nfo.getDecimalSeparator() != null && !nfo.getDecimalSeparator().isEmpty()) {
			symbols.setDecimalSeparator(nfo.getDecimalSeparator().charAt(0));
		}
		if (nfo.getGroupingSeparator() != null && !nfo.getGroupingSeparator().isEmpty()) {
			symbols.setGroupingSeparator(nfo.getGroupingSeparator().charAt(0));
		}
		DecimalFormat format = new DecimalFormat("0", symbols);
		// Grouping is turned on only when it is requested and the size is positive, so a size of 0
		// prints no separators.
		format.setGroupingUsed(nfo.isGroupingUsed() && nfo.getGroupingSize() > 0);
		format.setGroupingSize(nfo.getGroupingSize());
		format.setRoundingMode(RoundingMode.HALF_UP);
		// A negative minimum fraction digit count is clamped to 0.
		format.setMinimumFractionDigits(Math.max(nfo.getMinimumFractionDigits(), 0));
		return format;
	}

	private static class NumberFormatFactory extends FormatFactory {
		@Override
		public Format getFormat(FormatObject formatObject) {
			DecimalFormat format = createDecimalFormat(formatObject.getNumberFormat());
			// Numbers show at least the configured digits and at most 10, or more if the minimum
			// exceeds 10. With a minimum of 2, 0.5 prints as 0.50 and 0.125 as 0.125.
			format.setMaximumFractionDigits(Math.max(format.getMinimumFractionDigits(), 10));
			return format;
		}
	}

	/**
	 * 金额：按金额精度固定小数位，前缀货币符号
	 */
	private static class CurrencyFormatFactory extends FormatFactory {
		@Override
		public Format getFormat(FormatObject formatObject) {
			CurrencyFormatObject cfo = formatObject.getCurrencyFormat();
			DecimalFormat format = createDecimalFormat(cfo);
			// Currency fixes the fraction digits at the minimum and rounds half up. With 0 digits,
			// 1.5 prints as 2 and 2.5 prints as 3.
			format.setMaximumFractionDigits(format.getMinimumFractionDigits());
			String symbol = cfo.getCurrencySymbols() == null ? "" : cfo.getCurrencySymbols();
			format.setPositivePrefix(symbol);
			// The symbol follows the minus sign: with symbol ¥ and 2 digits, -3 prints as -¥3.00.
			format.setNegativePrefix("-" + symbol);
			return format;
		}
	}
}
