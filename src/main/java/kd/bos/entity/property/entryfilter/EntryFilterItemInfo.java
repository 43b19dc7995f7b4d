/*
 * Mutable holder for one entry filter condition. It is built either empty, for setter-based
 * filling, or with property name, value and compare type.
 */
package kd.bos.entity.property.entryfilter;

/**
 * 分录过滤条件：字段、比较符标识与值（单值为字符串，多值为列表）
 */
public class EntryFilterItemInfo {

	private String propName;
	/**
	 * Kept as an untyped Object so that both a single string and a list of values fit.
	 */
	private Object value;
	private String compareType;
	/**
	 * Null until setDisplayProps is called; neither constructor fills it.
	 */
	private String[] displayProps;

	public EntryFilterItemInfo() {
	}

	public EntryFilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	/** 基础资料字段按这些显示属性比较，如 name */
	public String[] getDisplayProps() {
		return displayProps;
	}

	public void setDisplayProps(String[] displayProps) {
		this.displayProps = displayProps;
	}
}
