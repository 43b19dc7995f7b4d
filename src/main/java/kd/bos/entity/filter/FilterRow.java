/*
 * Represents one condition row of a filter model and turns it into a QFilter or into readable
 * text. toQFilter picks the query operator from the compare type and converts the row's text
 * values to the field's column type through typed. For field-to-field comparisons it returns null,
 * and callers must skip that. The constructor replaces null values, brackets and logic with an
 * empty list, empty strings and AND, so later methods need no null checks on them.
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 过滤模型中的一行条件：字段、比较符、值（文本）、括号与和下一行的逻辑关系。
 */
public class FilterRow {

	private FilterField filterField;
	private CompareType compareType;
	private List<String> value;
	private String leftBracket;
	private String rightBracket;
	private LogicOperate logic;

	public FilterRow(FilterField filterField, CompareType compareType, List<String> value, String leftBracket,
			String rightBracket, LogicOperate logic) {
		this.filterField = filterField;
		this.compareType = compareType;
		this.value = value == null ? new ArrayList<>() : value;
		this.leftBracket = leftBracket == null ? "" : leftBracket;
		this.rightBracket = rightBracket == null ? "" : rightBracket;
		this.logic = logic == null ? LogicOperate.AND : logic;
	}

	public FilterField getFilterField() {
		return filterField;
	}

	public CompareType getCompareType() {
		return compareType;
	}

	public List<String> getValue() {
		return value;
	}

	public String getLeftBracket() {
		return leftBracket;
	}

	public String getRightBracket() {
		return rightBracket;
	}

	public LogicOperate getLogic() {
		return logic;
	}

	public String getORMFieldName() {
		return filterField.getORMFieldName();
	}

	/** 字段间比较（值为另一字段名），不生成 QFilter。 */
	boolean isFieldCompare() {
		CompareTypeEnum e = CompareTypeEnum.createCompareTypeEnum(compareType.getId());
		return e != null && e.isFieldCompare();
	}

	/** 本行的查询条件；字段间比较的行返回 null。 */
	QFilter toQFilter() {
		if (isFieldCompare()) {
			return null;
		}
		String field = getORMFieldName();
		// A missing operator means equality. Trimming and upper-casing let ' like ' and 'LIKE'
		// reach the same case.
		String operate = compareType.getOperate() == null ? "=" : compareType.getOperate().trim().toUpperCase();
		switch (operate) {
		case "IS NULL":
			return new QFilter(field, "is null", null);
		case "IS NOT NULL":
			return new QFilter(field, "is not null", null);
		case "LIKE":
			// LIKE values are wrapped in % on both sides and are not type-converted, so 'ab'
			// matches any text containing it. A row with no value gives '%%'.
			return new QFilter(field, "like", "%" + first() + "%");
		case "NOT LIKE":
			return new QFilter(field, "not like", "%" + first() + "%");
		case "IN":
			return new QFilter(field, "in", typedValues());
		case "NOT IN":
			return new QFilter(field, "not in", typedValues());
		case "BETWEEN":
			// BETWEEN takes the first two values as inclusive bounds: ['1','9'] becomes >= 1 and
			// <= 9. A single value gives only the lower bound, and any third value is ignored.
			List<Object> range = typedValues();
			QFilter from = new QFilter(field, ">=", range.isEmpty() ? null : range.get(0));
			return range.size() > 1 ? from.and(new QFilter(field, "<=", range.get(1))) : from;
		// '<>' is rewritten as '!='. Every other operator reaches the default branch and is passed
		// through as written.
		case "<>":
			return new QFilter(field, "!=", typed(first()));
		default:
			return new QFilter(field, operate, typed(first()));
		}
	}

	private String first() {
		// A missing first value reads as an empty string, which fails to parse for numeric and
		// date fields.
		return value.isEmpty() ? "" : value.get(0);
	}

	private List<Object> typedValues() {
		List<Object> list = new ArrayList<>(value.size());
		for (String v : value) {
			list.add(typed(v));
		}
		return list;
	}

	/** 按字段的 java.sql.Types 把文本值转换为查询值。 */
	private Object typed(String text) {
		if (text == null) {
			return null;
		}
		// Each value is trimmed before parsing, but the default branch returns the original
		// untrimmed text.
		String s = text.trim();
		try {
			// Type codes follow java.sql.Types. BIGINT maps to Long. INTEGER, SMALLINT and TINYINT
			// map to Integer. NUMERIC, DECIMAL, FLOAT, REAL and DOUBLE map to BigDecimal. BIT maps
			// to Boolean, and DATE and TIMESTAMP map to Date.
			switch (filterField.getFieldType()) {
			case -5:
				return Long.parseLong(s);
			case 4:
			case 5:
			case -6:
				return Integer.parseInt(s);
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
				return new BigDecimal(s);
			case -7:
				// Only '1' or 'true' in any case gives true. Any other text gives false, so this
				// branch never fails.
				return "1".equals(s) || "true".equalsIgnoreCase(s);
			case 91:
			case 93:
				return parseDate(s);
			default:
				return text;
			}
		} catch (NumberFormatException | ParseException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("过滤字段“%1$s”的值“%2$s”格式不正确。",
					"FilterRow_0", "bos-entity-core"), filterField.getCaption(), text));
		}
	}

	private static Object parseDate(String s) throws ParseException {
		// The pattern is picked by length. Up to 10 characters is date only, 11 to 16 adds hours
		// and minutes, and anything longer adds seconds, so a 19-character value uses yyyy-MM-dd
		// HH:mm:ss.
		String pattern = s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm")
				: "yyyy-MM-dd";
		return new SimpleDateFormat(pattern).parse(s);
	}

	/** 本行的可读描述，如 “数量 大于 5”。 */
	String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(filterField.getCaption()).append(' ').append(compareType.getName());
		// Values are appended, comma-joined, only when the compare type needs input, so an 'is
		// null' row shows just the caption and the compare name.
		if (compareType.isNeedInput()) {
			sb.append(' ').append(String.join(",", value));
		}
		return sb.toString();
	}
}
