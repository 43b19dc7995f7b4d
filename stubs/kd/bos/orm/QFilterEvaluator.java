// Stand-in for the ORM's SQL translation of QFilter: evaluates filters, property paths and order-by on in-memory DynamicObjects.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Filters are tested in Java on stored objects rather than run as SQL in a database, so results
 * follow this class's own rules for nulls, mixed value types and text comparison, which a database
 * need not share.
 */
public final class QFilterEvaluator {

	private QFilterEvaluator() {
	}

	/** True when the row meets every filter (null filters are skipped). */
	public static boolean matches(DynamicObject row, QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			if (f != null && !matches(row, f)) {
				return false;
			}
		}
		return true;
	}

	/** The filter and its appended and/or filters, applied left to right. */
	public static boolean matches(DynamicObject row, QFilter filter) {
		boolean result = test(resolve(row, filter.getProperty()), filter.getCP(), filter.getValue());
		for (QFilter.QFilterNest nest : filter.getNests()) {
			if (QFilter.QFilterNest.OR.equals(nest.getOp())) {
				result = result || matches(row, nest.getFilter());
			} else {
				result = result && matches(row, nest.getFilter());
			}
		}
		return result;
	}

	/**
	 * The values at a dotted property path: a referenced object gives its properties, an entry
	 * collection gives each row's; "id" is the primary key, "x_id" the pk of reference x; an object
	 * at the end of the path stands for its primary key.
	 */
	public static List<Object> resolve(DynamicObject row, String path) {
		List<Object> current = new ArrayList<>();
		current.add(row);
		for (String part : path.trim().split("\\.")) {
			List<Object> next = new ArrayList<>();
			for (Object obj : current) {
				if (obj instanceof Collection) {
					for (Object item : (Collection<?>) obj) {
						next.add(step(item, part));
					}
				} else {
					next.add(step(obj, part));
				}
			}
			current = next;
		}
		List<Object> values = new ArrayList<>();
		for (Object v : current) {
			if (v instanceof Collection) {
				for (Object item : (Collection<?>) v) {
					values.add(leaf(item));
				}
			} else {
				values.add(leaf(v));
			}
		}
		return values;
	}

	/** The first value at a path (null when none). */
	public static Object resolveFirst(DynamicObject row, String path) {
		List<Object> values = resolve(row, path);
		return values.isEmpty() ? null : values.get(0);
	}

	private static Object leaf(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static Object step(Object obj, String part) {
		if (!(obj instanceof DynamicObject)) {
			return null;
		}
		DynamicObject d = (DynamicObject) obj;
		if (d.containsProperty(part)) {
			return d.get(part);
		}
		if ("id".equalsIgnoreCase(part)) {
			return d.getPkValue();
		}
		if (part.toLowerCase(Locale.ENGLISH).endsWith("_id")) {
			String ref = part.substring(0, part.length() - 3);
			if (d.containsProperty(ref)) {
				Object v = d.get(ref);
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
			}
		}
		return null;
	}

	private static boolean test(List<Object> actuals, String cp, Object expected) {
		String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH);
		if (actuals.isEmpty()) {
			actuals = Collections.singletonList(null);
		}
		switch (op) {
		case "!=":
		case "<>":
			boolean any = false;
			for (Object a : actuals) {
				if (a == null) {
					continue;
				}
				if (same(a, expected)) {
					return false;
				}
				any = true;
			}
			return any;
		// A null or missing value passes not in here, while in SQL a null value never satisfies
		// NOT IN.
		case "not in":
			for (Object a : actuals) {
				if (inValues(a, expected)) {
					return false;
				}
			}
			return true;
		default:
			for (Object a : actuals) {
				if (testOne(a, op, expected)) {
					return true;
				}
			}
			return false;
		}
	}

	private static boolean testOne(Object a, String op, Object expected) {
		switch (op) {
		case "=":
			return a == null ? expected == null : same(a, expected);
		case "in":
			return inValues(a, expected);
		case "like":
			return a != null && like(a, expected);
		case ">":
			return a != null && expected != null && compare(a, expected) > 0;
		case ">=":
			return a != null && expected != null && compare(a, expected) >= 0;
		case "<":
			return a != null && expected != null && compare(a, expected) < 0;
		case "<=":
			return a != null && expected != null && compare(a, expected) <= 0;
		default:
			throw new IllegalArgumentException("unsupported compare operator: " + op);
		}
	}

	private static boolean inValues(Object a, Object expected) {
		if (a == null) {
			return false;
		}
		if (expected instanceof Object[]) {
			for (Object e : (Object[]) expected) {
				if (same(a, e)) {
					return true;
				}
			}
			return false;
		}
		if (expected instanceof Collection) {
			for (Object e : (Collection<?>) expected) {
				if (same(a, e)) {
					return true;
				}
			}
			return false;
		}
		if (expected != null && expected.getClass().isArray()) {
			for (int i = 0, n = java.lang.reflect.Array.getLength(expected); i < n; i++) {
				if (same(a, java.lang.reflect.Array.get(expected, i))) {
					return true;
				}
			}
			return false;
		}
		return same(a, expected);
	}

	/** SQL like: % any text, _ one character. */
	private static boolean like(Object a, Object pattern) {
		if (pattern == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toString().toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(a)).matches();
	}

	private static String text(Object v) {
		return v == null ? null : v.toString();
	}

	private static Object normal(Object v) {
		if (v instanceof Character) {
			return v.toString();
		}
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v;
	}

	/** Equality across value kinds: numbers by value, booleans against "1"/"0"/"true", others by text. */
	static boolean same(Object a, Object b) {
		a = normal(a);
		b = normal(b);
		if (a == null || b == null) {
			return a == b;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return bool(a) == bool(b);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a.toString().equals(b.toString());
	}

	private static boolean bool(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (!s.isEmpty() && s.matches("-?\\d+(\\.\\d+)?")) {
				return new BigDecimal(s);
			}
		}
		return null;
	}

	/** Order of two values: numbers by value, dates by time, others by text; nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		a = normal(a);
		b = normal(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** A comparator for an order-by text such as "number asc, name desc". */
	public static Comparator<DynamicObject> orderBy(String orderBy) {
		Comparator<DynamicObject> result = null;
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return null;
		}
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			final String path = parts[0];
			Comparator<DynamicObject> c = (x, y) -> compare(resolveFirst(x, path), resolveFirst(y, path));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				c = c.reversed();
			}
			result = result == null ? c : result.thenComparing(c);
		}
		return result;
	}
}
