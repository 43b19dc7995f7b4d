/*
 * Carries the result of building a filter: a description in the first slot of filterGroup, and the
 * combined conditions. Both setters are package-private, so only code in this package fills it.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤对象构建的结果：过滤描述（filterGroup[0]）与查询条件。
 */
public class FilterResult {

	/**
	 * Starts as a one-element array holding an empty string, so filterGroup[0] can be read before
	 * anything is set.
	 */
	private String[] filterGroup = new String[] { "" };
	private List<QFilter> qFilters = new ArrayList<>();

	public String[] getFilterGroup() {
		return filterGroup;
	}

	void setFilterGroup(String[] filterGroup) {
		this.filterGroup = filterGroup;
	}

	/** 全部过滤行合并成的条件（没有条件时为空列表）。 */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
}
