/*
 * Holds a saved filter scheme's rows, each mapping keys to value lists, together with the
 * FilterScheme object. Both are set only in the constructor.
 */
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;

/**
 * 保存后的方案：方案行与方案对象。
 */
public class FilterSchemeData {

	private List<Map<String, List<Object>>> schemeRows;
	private FilterScheme filterScheme;

	public FilterSchemeData(List<Map<String, List<Object>>> schemeRows, FilterScheme filterScheme) {
		this.schemeRows = schemeRows;
		this.filterScheme = filterScheme;
	}

	public List<Map<String, List<Object>>> getSchemeRows() {
		return schemeRows;
	}

	public FilterScheme getFilterScheme() {
		return filterScheme;
	}
}
