/*
 * Converts a map from field to compare types into a list of bean-style entries and back, giving a
 * form with a no-arg constructor and getters and setters for page cache storage. create copies
 * each list and turns null lists into empty ones, and toFieldCompareTypeMap rebuilds a map in list
 * order.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;

/**
 * 各字段自定义比较符的可序列化形式（页面缓存用）。
 */
public class FilterCompareTypeList {

	private List<FieldCompareTypes> fieldCompareTypes = new ArrayList<>();

	public FilterCompareTypeList() {
	}

	public static FilterCompareTypeList create(Map<String, List<CompareType>> fieldCompareTypeMap) {
		FilterCompareTypeList list = new FilterCompareTypeList();
		if (fieldCompareTypeMap != null) {
			for (Map.Entry<String, List<CompareType>> entry : fieldCompareTypeMap.entrySet()) {
				FieldCompareTypes item = new FieldCompareTypes();
				item.setFieldName(entry.getKey());
				// Copied, so later changes to the source map's lists do not alter the stored
				// entries.
				item.setCompareTypes(entry.getValue() == null ? new ArrayList<>() : new ArrayList<>(entry.getValue()));
				list.fieldCompareTypes.add(item);
			}
		}
		return list;
	}

	public Map<String, List<CompareType>> toFieldCompareTypeMap() {
		// LinkedHashMap keeps list order; if two entries share a field name, the later one wins.
		Map<String, List<CompareType>> map = new LinkedHashMap<>();
		for (FieldCompareTypes item : fieldCompareTypes) {
			map.put(item.getFieldName(), new ArrayList<>(item.getCompareTypes()));
		}
		return map;
	}

	public List<FieldCompareTypes> getFieldCompareTypes() {
		return fieldCompareTypes;
	}

	public void setFieldCompareTypes(List<FieldCompareTypes> fieldCompareTypes) {
		// Null becomes an empty list, so iterating the entries never meets null.
		this.fieldCompareTypes = fieldCompareTypes == null ? new ArrayList<>() : fieldCompareTypes;
	}

	/** 一个字段的自定义比较符。 */
	public static class FieldCompareTypes {

		private String fieldName;
		private List<CompareType> compareTypes = new ArrayList<>();

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public List<CompareType> getCompareTypes() {
			return compareTypes;
		}

		public void setCompareTypes(List<CompareType> compareTypes) {
			this.compareTypes = compareTypes == null ? new ArrayList<>() : compareTypes;
		}
	}
}
