/*
 * Wraps a QueryBaseDataParameter with paging values and the context that the control strategy
 * needs. The query getters delegate to the wrapped parameter, so a null parameter fails only when
 * one of them is called.
 */
package kd.bos.filter.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/**
 * 分页查询基础资料的参数：查询参数加上控制策略所需的上下文与起始行、行数。
 */
public class QueryBaseDataParameterWithTopSize {

	private QueryBaseDataParameter parameter;
	private Map<String, Object> showFormCustomParams;
	private BasedataEntityType parentDt;
	private Control control;
	private int start;
	private int topSize;

	public QueryBaseDataParameterWithTopSize(QueryBaseDataParameter parameter, Map<String, Object> showFormCustomParams,
			BasedataEntityType parentDt, Control control, int start, int topSize) {
		this.parameter = parameter;
		// A null map becomes an empty HashMap; a given map is held without copying.
		this.showFormCustomParams = showFormCustomParams == null ? new HashMap<>() : showFormCustomParams;
		this.parentDt = parentDt;
		this.control = control;
		// start and topSize are stored as given, with no range check here.
		this.start = start;
		this.topSize = topSize;
	}

	public List<QFilter> getQFilters() {
		return parameter.getQfilters();
	}

	public String getOrderBy() {
		return parameter.getOrderBy();
	}

	public String getSelectFields() {
		return parameter.getSelectFields();
	}

	public String getBaseDataEntityId() {
		return parameter.getBaseDataEntityId();
	}

	public Map<String, Object> getShowFormCustomParams() {
		return showFormCustomParams;
	}

	public BasedataEntityType getParentDt() {
		return parentDt;
	}

	public Control getControl() {
		return control;
	}

	public int getStart() {
		return start;
	}

	public int getTopSize() {
		return topSize;
	}
}
