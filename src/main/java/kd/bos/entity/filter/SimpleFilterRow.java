/*
 * Holds one row of the filter grid in plain string form: bracket texts, compare type id, field
 * name, logic code and two value lists. The value and baseDataIds setters turn null into an empty
 * list, and so does the full constructor through setValue, so neither getter returns null. The
 * no-argument constructor and the setters allow filling a row field by field.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤表格的一行：括号、比较符标识、字段、逻辑（"0" 并且，"1" 或者）与值。
 */
public class SimpleFilterRow {

	private String id;
	private String leftBracket;
	private String compareType;
	private String fieldName;
	private String rightBracket;
	private String logic;
	private List<FilterValue> value = new ArrayList<>();
	/**
	 * Matches value by position: the key at index i belongs to the display value at index i.
	 */
	private List<FilterValue> baseDataIds = new ArrayList<>();

	public SimpleFilterRow() {
	}

	public SimpleFilterRow(String id, String leftBracket, String compareType, String fieldName, String rightBracket,
			String logic, List<FilterValue> value) {
		this.id = id;
		this.leftBracket = leftBracket;
		this.compareType = compareType;
		this.fieldName = fieldName;
		this.rightBracket = rightBracket;
		this.logic = logic;
		setValue(value);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}

	/** 比较符标识。 */
	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public List<FilterValue> getValue() {
		return value;
	}

	public void setValue(List<FilterValue> value) {
		this.value = value == null ? new ArrayList<>() : value;
	}

	/** 基础资料值的主键（与 value 中的显示值对应）。 */
	public List<FilterValue> getBaseDataIds() {
		return baseDataIds;
	}

	public void setBaseDataIds(List<FilterValue> baseDataIds) {
		this.baseDataIds = baseDataIds == null ? new ArrayList<>() : baseDataIds;
	}
}
