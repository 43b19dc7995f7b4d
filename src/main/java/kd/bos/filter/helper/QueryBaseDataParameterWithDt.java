/*
 * Extends the basedata query parameter with the field, the basedata type and its parent type, a
 * main-org flag and show-form custom params. The base entity id comes from dt's name, so dt must
 * be non-null or construction throws a NullPointerException.
 */
package kd.bos.filter.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

/**
 * 带基础资料类型的查询参数：常用过滤下拉按字段查询有权限的基础资料时使用。
 */
public class QueryBaseDataParameterWithDt extends QueryBaseDataParameter {

	private IBasedataField basedataProp;
	private BasedataEntityType dt;
	private BasedataEntityType parentDt;
	private boolean mainOrg;
	private Map<String, Object> showFormCustomParams;

	/** dt 为查询的基础资料类型，parentDt 提供控制策略插件（可为 null）；qfilters 被持有而不复制。 */
	public QueryBaseDataParameterWithDt(IBasedataField basedataProp, BasedataEntityType dt, BasedataEntityType parentDt,
			boolean mainOrg, List<QFilter> qfilters, String orderBy, String selectFields,
			Map<String, Object> showFormCustomParams) {
		super(qfilters, orderBy, dt.getName(), selectFields);
		this.basedataProp = basedataProp;
		this.dt = dt;
		this.parentDt = parentDt;
		this.mainOrg = mainOrg;
		// A null map is replaced with an empty HashMap so callers can put into it; a given map is
		// kept as is.
		this.showFormCustomParams = showFormCustomParams == null ? new HashMap<>() : showFormCustomParams;
	}

	public IBasedataField getBasedataProp() {
		return basedataProp;
	}

	public BasedataEntityType getDt() {
		return dt;
	}

	public BasedataEntityType getParentDt() {
		return parentDt;
	}

	public boolean isMainOrg() {
		return mainOrg;
	}

	public Map<String, Object> getShowFormCustomParams() {
		return showFormCustomParams;
	}
}
