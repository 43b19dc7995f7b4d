/*
 * Describes one condition row of a filter scheme: the field, its compare type, the chosen values,
 * the left and right input texts, and the and/or link to the next row. Rows are built in a single
 * constructor call, held in order inside FilterSchemeDto, and read back only through getters.
 * toString lists every field, which helps when logging a rejected scheme.
 */
package kd.bos.form.control.events.filter;

import java.util.List;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.LogicOperate;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class FilterSchemeRow {

	// 字段名称
	private String fieldName;
	// 比较类型 =、≠、≤、≥、left、right、ρ↑、ρ↓、ρ=、ρ≠
	private CompareTypeEnum compareTypeEnum;
	// 选择的值 比如：=、≠、≤、≥
	private List<String> values;
	// left比较类型时录入框左侧内容
	private String left;
	// right比较类型时录入框右侧内容
	private String right;
	// and、or逻辑运算
	private LogicOperate logicOperate;
	// 基础资料切换动态对象类型时，此字段为现有的所有动态对象类型的id
	private List<String> ids;

	/**
	 * Stores every argument as given, with no checks, so any may be null. The two lists are kept
	 * by reference, so later changes made by the caller show through getValues and getIds.
	 */
	public FilterSchemeRow(String fieldName, CompareTypeEnum compareTypeEnum, List<String> values, String left,
			String right, LogicOperate logicOperate, List<String> ids) {
		this.fieldName = fieldName;
		this.compareTypeEnum = compareTypeEnum;
		this.values = values;
		this.left = left;
		this.right = right;
		this.logicOperate = logicOperate;
		this.ids = ids;
	}

	public String getFieldName() {
		return fieldName;
	}

	public CompareTypeEnum getCompareTypeEnum() {
		return compareTypeEnum;
	}

	public List<String> getValues() {
		return values;
	}

	public String getLeft() {
		return left;
	}

	public String getRight() {
		return right;
	}

	public LogicOperate getLogicOperate() {
		return logicOperate;
	}

	/**
	 * Only filled when a basedata field switches dynamic object type; for other rows it holds
	 * whatever the caller passed, possibly null.
	 */
	public List<String> getIds() {
		return ids;
	}

	@Override
	public String toString() {
		return "FilterSchemeRow{" + "fieldName='" + fieldName + '\'' + ", compareTypeEnum=" + compareTypeEnum
				+ ", values=" + values + ", left='" + left + '\'' + ", right='" + right + '\'' + ", logicOperate="
				+ logicOperate + ", ids=" + ids + '}';
	}
}
