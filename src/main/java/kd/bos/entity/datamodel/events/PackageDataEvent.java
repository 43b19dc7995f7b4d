/*
 * Event raised while a grid row's cell data is packed, letting a handler replace the display
 * value, turn off links on chosen fields and stop the row from being selected. The row data and
 * index are fixed at construction; formatValue, the no-link list and canSelectRow can be changed
 * by handlers, and rows start out selectable.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 表格打包单元格数据事件：插件可改写单元格的显示值、不显示链接的字段与行是否可选
 */
public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final DynamicObject rowData;
	private Object formatValue;
	private final int rowIndex;
	/**
	 * Starts empty and is returned directly without a setter, so handlers add field keys to this
	 * same list.
	 */
	private final List<String> noLinkKey = new ArrayList<>();
	/**
	 * Defaults to true, so a row stays selectable unless some handler sets it false.
	 */
	private boolean canSelectRow = true;

	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue, int rowIndex) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}

	/** 本行不显示超链接的字段标识，可直接添加 */
	public List<String> getNoLinkKey() {
		return noLinkKey;
	}

	public boolean isCanSelectRow() {
		return canSelectRow;
	}

	public void setCanSelectRow(boolean canSelectRow) {
		this.canSelectRow = canSelectRow;
	}
}
