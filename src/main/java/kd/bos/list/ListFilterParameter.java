/*
 * Holds list filters and a sort order; the filter list is always a non-null copy owned by this
 * object.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 列表的过滤参数：过滤条件与排序
 */
public class ListFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();
	/**
	 * Null means no explicit order; it has no setter, so only the constructor fixes it.
	 */
	private String orderBy;

	public ListFilterParameter() {
	}

	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		// Goes through the setter, so the copy and null handling apply here too.
		setQFilters(qFilters);
		this.orderBy = orderBy;
	}

	/** 过滤条件，可直接增删 */
	public List<QFilter> getQFilters() {
		return this.qFilters;
	}

	/** 复制一份可变列表，调用方后续对原列表的修改不会影响此参数 */
	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
	}

	public String getOrderBy() {
		return this.orderBy;
	}
}
