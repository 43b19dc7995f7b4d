// Stand-in for the internationalisation service: user formats held in memory, a default for users without one.
package kd.bos.inte.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InteServiceStub implements IInteService {

	private final Map<Long, Map<String, Object>> formats = new ConcurrentHashMap<>();

	/** Sets a user's number, time and currency format maps and date format text. */
	public void setUserFormat(long userId, Map<String, Object> numberFormat, Map<String, Object> timeFormat,
			Map<String, Object> currencyFormat, String dateFormat) {
		Map<String, Object> fmt = new HashMap<>();
		fmt.put("numberFormat", new HashMap<>(numberFormat));
		fmt.put("timeFormat", new HashMap<>(timeFormat));
		fmt.put("currencyFormat", new HashMap<>(currencyFormat));
		fmt.put("dateFormat", dateFormat);
		formats.put(userId, fmt);
	}

	/** The formats of a user who has set none. */
	private static Map<String, Object> defaultFormat() {
		Map<String, Object> number = new HashMap<>();
		number.put("decimalSeparator", ".");
		number.put("groupingSeparator", ",");
		number.put("groupingSize", 3);
		number.put("groupingUsed", true);
		number.put("minimumFractionDigits", 0);
		Map<String, Object> currency = new HashMap<>(number);
		currency.put("minimumFractionDigits", 2);
		currency.put("currencySymbols", "\u00a5");
		Map<String, Object> time = new HashMap<>();
		time.put("timeFormat", "HH:mm:ss");
		Map<String, Object> fmt = new HashMap<>();
		fmt.put("numberFormat", number);
		fmt.put("timeFormat", time);
		fmt.put("currencyFormat", currency);
		fmt.put("dateFormat", "yyyy-MM-dd");
		return fmt;
	}

	@Override
	public Map<String, Object> getUserFormat(long userId) {
		Map<String, Object> fmt = formats.get(userId);
		if (fmt == null) {
			return defaultFormat();
		}
		Map<String, Object> copy = new HashMap<>();
		for (Map.Entry<String, Object> e : fmt.entrySet()) {
			copy.put(e.getKey(), e.getValue() instanceof Map ? new HashMap<>((Map<?, ?>) e.getValue()) : e.getValue());
		}
		return copy;
	}
}
