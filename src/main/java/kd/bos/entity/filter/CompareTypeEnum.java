/*
 * Lists the built-in compare operators with id, display name, operator text and the multi and
 * needInput flags, and maps between ids and operators. FilterField picks subsets of these per
 * compare group and turns each into a CompareType bean through toCompareType, and FilterBuilder
 * resolves the ids found in saved scheme rows.
 */
package kd.bos.entity.filter;

/**
 * 过滤比较符。字段间比较的比较符标识为 "-1".."-6"，其值为另一字段的名称。
 */
public enum CompareTypeEnum {

	/**
	 * Ids are grouped by tens: 1x equality and ordering, 2x text matching, 3x lists, 4x null
	 * tests, 50 range.
	 */
	EQUAL("10", "等于", "=", false, true),
	NOTEQUAL("11", "不等于", "<>", false, true),
	GREATER("12", "大于", ">", false, true),
	GREATEROREQUAL("13", "大于或等于", ">=", false, true),
	LESS("14", "小于", "<", false, true),
	LESSOREQUAL("15", "小于或等于", "<=", false, true),
	LIKE("20", "包含", "LIKE", false, true),
	NOTLIKE("21", "不包含", "NOT LIKE", false, true),
	IN("30", "在列表中", "IN", true, true),
	NOTIN("31", "不在列表中", "Not IN", true, true),
	/**
	 * The null tests are the only operators with needInput false, so their rows are valid with no
	 * value.
	 */
	ISNULL("40", "为空", "IS NULL", false, false),
	ISNOTNULL("41", "不为空", "IS NOT NULL", false, false),
	BETWEEN("50", "介于", "BETWEEN", false, true),
	/**
	 * Field-to-field ids are negative, and isFieldCompare relies on that leading minus sign alone.
	 */
	FIELDEQUAL("-1", "等于字段", "=", false, true),
	FIELDNOTEQUAL("-2", "不等于字段", "<>", false, true),
	FIELDGREATEROREQUAL("-3", "大于或等于字段", ">=", false, true),
	FIELDGREATER("-4", "大于字段", ">", false, true),
	FIELDSMALLEROREQUAL("-5", "小于或等于字段", "<=", false, true),
	FIELDSMALLER("-6", "小于字段", "<", false, true);

	private final String id;
	private final String name;
	private final String operate;
	private final boolean multi;
	private final boolean needInput;

	CompareTypeEnum(String id, String name, String operate, boolean multi, boolean needInput) {
		this.id = id;
		this.name = name;
		this.operate = operate;
		this.multi = multi;
		this.needInput = needInput;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOperate() {
		return operate;
	}

	public boolean isMulti() {
		return multi;
	}

	public boolean isNeedInput() {
		return needInput;
	}

	/** 字段间比较（值为另一字段名）。 */
	public boolean isFieldCompare() {
		// For example FIELDGREATER with id "-4" gives true, while EQUAL with "10" gives false.
		return id.startsWith("-");
	}

	/** 按比较符标识取枚举；未知标识返回 null。 */
	public static CompareTypeEnum createCompareTypeEnum(String id) {
		// Linear scan over values(); equals is called on each constant's id, so a null id matches
		// nothing and returns null.
		for (CompareTypeEnum value : values()) {
			if (value.id.equals(id)) {
				return value;
			}
		}
		return null;
	}

	/** 生成对应的比较符对象。 */
	public CompareType toCompareType() {
		return new CompareType(id, name, operate, multi, needInput);
	}
}
