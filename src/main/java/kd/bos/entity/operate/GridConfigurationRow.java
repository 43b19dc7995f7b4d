/*
 * Describes one column of a grid layout as a node in a tree. Each row can carry child rows of its
 * own type, so a layout can nest to any depth. Plain setters cover key, localized name, width,
 * alignment, hidden and frozen flags.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 表格字段配置的一行：列标识、名称、列宽、对齐、隐藏、冻结及子列
 */
public class GridConfigurationRow {

	private String fieldKey;
	private LocaleString fieldName;
	private int colWidth;
	private String textAlign;
	private boolean hide;
	private boolean freeze;
	/**
	 * Starts as an empty list, and the setter swaps null for a new one, so callers can iterate
	 * without a null check. The getter hands out this same list, so adding to it changes the row.
	 */
	private List<GridConfigurationRow> children = new ArrayList<>();

	public GridConfigurationRow() {
	}

	/**
	 * Sets only the display fields; hide and freeze stay false and the children list stays empty.
	 */
	public GridConfigurationRow(LocaleString fieldName, int colWidth, String textAlign, String fieldKey) {
		this.fieldName = fieldName;
		this.colWidth = colWidth;
		this.textAlign = textAlign;
		this.fieldKey = fieldKey;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public LocaleString getFieldName() {
		return fieldName;
	}

	public void setFieldName(LocaleString fieldName) {
		this.fieldName = fieldName;
	}

	public int getColWidth() {
		return colWidth;
	}

	public void setColWidth(int colWidth) {
		this.colWidth = colWidth;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public List<GridConfigurationRow> getChildren() {
		return children;
	}

	/**
	 * null 视为没有子列
	 */
	public void setChildren(List<GridConfigurationRow> children) {
		this.children = children == null ? new ArrayList<>() : children;
	}
}
