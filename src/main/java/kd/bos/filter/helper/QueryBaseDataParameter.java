/*
 * Carries filters, order-by text, basedata entity id and select fields for a basedata query.
 */
package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料查询参数：过滤条件、排序、实体标识与查询字段。
 */
public class QueryBaseDataParameter {

	private List<QFilter> qfilters;
	private String orderBy;
	private String baseDataEntityId;
	private String selectFields;

	public QueryBaseDataParameter(List<QFilter> qfilters, String orderBy, String baseDataEntityId, String selectFields) {
		// A null filter list becomes an empty list, so getQfilters never returns null; a given
		// list is held without copying.
		this.qfilters = qfilters == null ? new ArrayList<>() : qfilters;
		this.orderBy = orderBy;
		this.baseDataEntityId = baseDataEntityId;
		this.selectFields = selectFields;
	}

	/** 过滤条件，返回的就是参数持有的列表，调用方可直接添加。 */
	public List<QFilter> getQfilters() {
		return qfilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getBaseDataEntityId() {
		return baseDataEntityId;
	}

	public String getSelectFields() {
		return selectFields;
	}
}
