/*
 * Bundles the inputs of PermissionFilterUtil.getMainOrgIds: the main-organisation field and its
 * business entity for the permission lookup, and an optional extra condition. It also holds the
 * columns, order and paging window of the organisation query, plus the permission item. Every
 * field is set once in the constructor and only read afterwards.
 */
package kd.bos.entity.filter;

import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

/**
 * 查询有权限的主组织的参数。
 */
public class GetMainOrgIdsParameter {

	private IBasedataField basedataProp;
	private String entityId;
	private String appId;
	private QFilter filter;
	private String selectFields;
	private String orderBy;
	/**
	 * start and top are handed to the query unchanged, as its paging offset and row limit.
	 */
	private int start;
	private int top;
	private String permItemId;

	/** top 小于 1 为全部；filter 为组织的附加条件，可为 null。 */
	public GetMainOrgIdsParameter(IBasedataField basedataProp, String entityId, String appId, QFilter filter,
			String selectFields, String orderBy, int start, int top, String permItemId) {
		this.basedataProp = basedataProp;
		this.entityId = entityId;
		this.appId = appId;
		this.filter = filter;
		this.selectFields = selectFields;
		this.orderBy = orderBy;
		this.start = start;
		this.top = top;
		this.permItemId = permItemId;
	}

	public IBasedataField getBasedataProp() {
		return basedataProp;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getAppId() {
		return appId;
	}

	public QFilter getFilter() {
		return filter;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public int getStart() {
		return start;
	}

	public int getTop() {
		return top;
	}

	public String getPermItemId() {
		return permItemId;
	}
}
