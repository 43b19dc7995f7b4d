/*
 * Holds the rows of a filter grid as SimpleFilterRow objects and flattens them into plain maps for
 * the client. The row list is never null, since it starts empty and setFilterRow replaces null
 * with an empty list.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 过滤表格的条件：过滤行的列表。
 */
public class FilterCondition {

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public FilterCondition() {
	}

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
	}

	public void addFilterRow(SimpleFilterRow row) {
		this.filterRow.add(row);
	}

	/**
	 * 客户端过滤表格的行数据（与客户端提交的行同格式）：id、leftBracket、compareType、fieldName、rightBracket、logic、
	 * value、baseDataIds。
	 */
	public List<Map<String, Object>> createMetaData() {
		List<Map<String, Object>> rows = new ArrayList<>(filterRow.size());
		for (SimpleFilterRow row : filterRow) {
			// Capacity 16 holds the eight keys without a resize at the default load factor.
			Map<String, Object> map = new HashMap<>(16);
			map.put("id", row.getId());
			map.put("leftBracket", row.getLeftBracket());
			map.put("compareType", row.getCompareType());
			map.put("fieldName", row.getFieldName());
			map.put("rightBracket", row.getRightBracket());
			map.put("logic", row.getLogic());
			// The value and baseDataIds lists are unwrapped to their raw values, keeping their
			// order.
			map.put("value", toValues(row.getValue()));
			map.put("baseDataIds", toValues(row.getBaseDataIds()));
			rows.add(map);
		}
		return rows;
	}

	private static List<Object> toValues(List<FilterValue> filterValues) {
		// Keeps the order of the input; an empty list gives an empty result.
		List<Object> values = new ArrayList<>(filterValues.size());
		for (FilterValue filterValue : filterValues) {
			values.add(filterValue.getValue());
		}
		return values;
	}
}
