// Stand-in for the host data model's server-side entry filter and sort (part of the model stand-in): evaluates an EntryQueryParam over the rows in memory.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;

final class StubDataModelEntryFilter {

	private StubDataModelEntryFilter() {
	}

	/** 从 keys（行号）中去掉不满足过滤条件的行，再按排序项排序 */
	static void apply(DynamicObjectCollection rows, List<Integer> keys, EntryQueryParam param) {
		for (Iterator<Integer> it = keys.iterator(); it.hasNext();) {
			DynamicObject row = rows.get(it.next());
			if (!matches(row, param)) {
				it.remove();
			}
		}
		List<EntrySortItemInfo> sortItems = param.getSortItems();
		if (!sortItems.isEmpty()) {
			Comparator<Integer> cmp = null;
			for (EntrySortItemInfo item : sortItems) {
				if (item.getSortColumnName() == null || item.getSortStyle() == 0) {
					continue;
				}
				Comparator<Integer> c = (a, b) -> compareValues(
						read(rows.get(a), item.getSortColumnName(), item.getDisplayProps()),
						read(rows.get(b), item.getSortColumnName(), item.getDisplayProps()));
				// 1 升序，其余（2 或负数）降序
				if (item.getSortStyle() != 1) {
					c = c.reversed();
				}
				cmp = cmp == null ? c : cmp.thenComparing(c);
			}
			if (cmp != null) {
				keys.sort(cmp);
			}
		}
	}

	/** 过滤项全部满足，且默认过滤行（自左向右按各行的逻辑符 0 并且 / 1 或者 连接，不计括号）满足 */
	private static boolean matches(DynamicObject row, EntryQueryParam param) {
		for (EntryFilterItemInfo item : param.getFilterItems()) {
			if (!test(row, read(row, item.getPropName(), item.getDisplayProps()), item.getCompareType(), item.getValue())) {
				return false;
			}
		}
		Boolean result = null;
		String logic = null;
		for (SimpleFilterRow filterRow : param.getDefaultFilterRows()) {
			List<FilterValue> given = filterRow.getBaseDataIds() != null && !filterRow.getBaseDataIds().isEmpty()
					? filterRow.getBaseDataIds() : filterRow.getValue();
			List<Object> values = new ArrayList<>();
			if (given != null) {
				for (FilterValue v : given) {
					values.add(v.getValue());
				}
			}
			boolean ok = test(row, read(row, filterRow.getFieldName(), null), filterRow.getCompareType(), values);
			result = result == null ? ok : "1".equals(logic) ? (result || ok) : (result && ok);
			logic = filterRow.getLogic();
		}
		return result == null || result;
	}

	/** 行上的值；字段名可带点号（如 material.name），基础资料按显示属性取值 */
	private static Object read(DynamicObject row, String propName, String[] displayProps) {
		if (propName == null) {
			return null;
		}
		Object v = row;
		for (String part : propName.split("\\.")) {
			if (!(v instanceof DynamicObject) || !((DynamicObject) v).containsProperty(part)) {
				return null;
			}
			v = ((DynamicObject) v).get(part);
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			if (displayProps != null && displayProps.length > 0 && ref.containsProperty(displayProps[0])) {
				return ref.get(displayProps[0]);
			}
			return ref.getPkValue();
		}
		return v;
	}

	/** 按比较符标识判断行上的值是否满足条件 */
	static boolean test(DynamicObject row, Object rowValue, String compareTypeId, Object filterValue) {
		CompareTypeEnum type = CompareTypeEnum.createCompareTypeEnum(compareTypeId);
		String kind = type == null ? "EQUAL" : type.name();
		List<Object> values = new ArrayList<>();
		if (filterValue instanceof Collection) {
			values.addAll((Collection<?>) filterValue);
		} else if (filterValue != null) {
			values.add(filterValue);
		}
		Object first = values.isEmpty() ? null : values.get(0);
		String text = rowValue == null ? "" : String.valueOf(rowValue);
		String word = first == null ? "" : String.valueOf(first);
		if (type != null && type.isFieldCompare()) {
			// 与本行另一字段比较，值为字段名
			first = read(row, word, null);
			if (rowValue == null || first == null) {
				return false;
			}
			int c = compareValues(rowValue, first);
			switch (kind) {
			case "FIELDNOTEQUAL":
				return c != 0;
			case "FIELDGREATEROREQUAL":
				return c >= 0;
			case "FIELDGREATER":
				return c > 0;
			case "FIELDSMALLEROREQUAL":
				return c <= 0;
			case "FIELDSMALLER":
				return c < 0;
			default:
				return c == 0;
			}
		}
		switch (kind) {
		case "BETWEEN":
			// 两个值时为闭区间；客户端日期区间也可能是 "起,止" 一个值
			if (values.size() == 1 && word.contains(",")) {
				values = new ArrayList<>(Arrays.asList((Object[]) word.split(",", 2)));
			}
			return rowValue != null && values.size() >= 2 && compareTo(rowValue, values.get(0)) >= 0
					&& compareTo(rowValue, values.get(1)) <= 0;
		case "ISNULL":
			return isEmpty(rowValue);
		case "ISNOTNULL":
			return !isEmpty(rowValue);
		case "LIKE":
			return text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
		case "NOTLIKE":
			return !text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
		case "IN":
			return containsValue(values, rowValue);
		case "NOTIN":
			return !containsValue(values, rowValue);
		case "NOTEQUAL":
			return first == null ? !isEmpty(rowValue) : compareTo(rowValue, first) != 0;
		case "GREATER":
			return rowValue != null && first != null && compareTo(rowValue, first) > 0;
		case "GREATEROREQUAL":
			return rowValue != null && first != null && compareTo(rowValue, first) >= 0;
		case "LESS":
			return rowValue != null && first != null && compareTo(rowValue, first) < 0;
		case "LESSOREQUAL":
			return rowValue != null && first != null && compareTo(rowValue, first) <= 0;
		default:
			// 相等；多值时等于其中之一
			return values.size() > 1 ? containsValue(values, rowValue)
					: first == null ? isEmpty(rowValue) : compareTo(rowValue, first) == 0;
		}
	}

	private static boolean isEmpty(Object v) {
		return v == null || String.valueOf(v).trim().isEmpty();
	}

	private static boolean containsValue(List<Object> values, Object rowValue) {
		for (Object v : values) {
			if (v != null && compareTo(rowValue, v) == 0) {
				return true;
			}
		}
		return false;
	}

	/** 行上的值与客户端传来的值（多为字符串）比较：数值、日期、布尔按类型，其余按文本 */
	private static int compareTo(Object rowValue, Object filterValue) {
		if (rowValue == null) {
			return -1;
		}
		String f = String.valueOf(filterValue).trim();
		try {
			if (rowValue instanceof Number) {
				return new BigDecimal(rowValue.toString()).compareTo(new BigDecimal(f));
			}
			if (rowValue instanceof Date) {
				Date d = parseDate(f);
				if (d != null) {
					Date r = (Date) rowValue;
					// 只给到日期时按日比较
					if (f.length() <= 10) {
						r = parseDate(new SimpleDateFormat("yyyy-MM-dd").format(r));
					}
					return r.compareTo(d);
				}
			}
		} catch (NumberFormatException e) {
			// 不是数值，按文本比较
		}
		if (rowValue instanceof Boolean) {
			return Boolean.compare((Boolean) rowValue, "true".equalsIgnoreCase(f) || "1".equals(f));
		}
		return String.valueOf(rowValue).compareToIgnoreCase(f);
	}

	private static Date parseDate(String s) {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				return format.parse(s);
			} catch (ParseException e) {
				// 下一个格式
			}
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
