/*
 * Holds the query conditions that a filter panel produced. The list is never null, because a null
 * passed to the setter becomes a new empty list.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤参数：过滤面板解析出的查询条件。
 */
public class FilterParameter {

	private List<QFilter> qFilters = new ArrayList<>();

	public FilterParameter() {
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
	}
}
