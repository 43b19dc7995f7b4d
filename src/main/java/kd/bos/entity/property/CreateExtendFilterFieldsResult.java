/*
 * Wraps the filter fields an extending field produces. A null list becomes an empty one, so
 * getFilterFields never returns null; any other list is kept as given.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;

/**
 * 弹性域等字段扩展出的过滤字段。
 */
public class CreateExtendFilterFieldsResult {

	private List<FilterField> filterFields;

	public CreateExtendFilterFieldsResult(List<FilterField> filterFields) {
		this.filterFields = filterFields == null ? new ArrayList<>() : filterFields;
	}

	public List<FilterField> getFilterFields() {
		return filterFields;
	}
}
