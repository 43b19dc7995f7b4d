/*
 * Produces permission-based conditions and queries for main-organisation fields and for approved
 * data. getMainOrgFilter and getMainOrgIds both start from getPermOrgIds. There, null means the
 * user may see every organisation, and a list, possibly empty, restricts results to those ids.
 * getMainOrgFilter turns that list into an id condition, while getMainOrgIds runs it against the
 * organisation entity and returns the rows.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * 权限相关的过滤条件：主组织权限、已审核数据。
 */
public final class PermissionFilterUtil {

	private PermissionFilterUtil() {
	}

	/**
	 * 主组织字段的权限条件：用户在业务实体上有该权限项的组织（id in ...），有全部组织权限时为 null。
	 * orgId 大于 0 时只保留该组织；orgFunc 非空时只保留有该职能的组织；customParams 未用。
	 */
	public static QFilter getMainOrgFilter(IBasedataField basedataProp, String entityId, String appId,
			Map<String, Object> customParams, String orgFunc, long orgId, String permItemId) {
		List<Long> orgIds = getPermOrgIds(basedataProp, entityId, appId, permItemId);
		if (orgId > 0) {
			// A positive orgId narrows the set to that one organisation if the user has full
			// permission or holds that id, and to nothing otherwise. With permitted ids [100,
			// 200], orgId 200 gives [200] and orgId 300 gives []. The result is no longer null, so
			// a condition is returned even with full permission.
			orgIds = orgIds == null || orgIds.contains(orgId) ? Collections.singletonList(orgId)
					: new ArrayList<>();
		}
		if (orgIds == null) {
			// 全部组织有权限：不限制（职能也不再过滤）
			return null;
		}
		// The function filter is skipped for an empty list, which already matches nothing.
		if (StringUtils.isNotBlank(orgFunc) && !orgIds.isEmpty()) {
			orgIds = ServiceFactory.getService(IOrgService.class).filterOrgDuty(orgIds, orgFunc);
		}
		// An empty list still yields a condition, so no organisation matches, rather than all of
		// them.
		return new QFilter("id", "in", orgIds);
	}

	/** 有权限的组织 id；有全部组织权限时返回 null。 */
	private static List<Long> getPermOrgIds(IBasedataField basedataProp, String entityId, String appId,
			String permItemId) {
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// Asks for the organisations where the current user holds the permission item on this
		// field of the entity.
		HasPermOrgResult result = permissionService.getAppointFieldPermOrgs(RequestContext.get().getCurrUserId(),
				appId, entityId, permItemId, basedataProp.getName());
		if (result == null || result.hasAllOrgPerm()) {
			return null;
		}
		// The permitted ids are copied into a new list, so later narrowing does not alter the
		// service result. A null list reads as empty.
		return result.getHasPermOrgs() == null ? new ArrayList<>() : new ArrayList<>(result.getHasPermOrgs());
	}

	/**
	 * 只取已审核数据的条件：实体有单据状态字段 status 时为 status = 'C'，否则返回 null。
	 */
	public static QFilter getApprovedFilter(MainEntityType entityType) {
		if (entityType == null) {
			return null;
		}
		IDataEntityProperty statusProp = entityType.getProperties().get("status");
		if (statusProp instanceof BillStatusProp) {
			return new QFilter(statusProp.getName(), "=", "C");
		}
		return null;
	}

	/**
	 * 有权限的主组织：查询主组织字段引用的组织实体，按权限、附加条件、排序与分页取行。
	 */
	public static DynamicObjectCollection getMainOrgIds(GetMainOrgIdsParameter parameter) {
		IBasedataField prop = parameter.getBasedataProp();
		IDataEntityType orgType = prop instanceof DynamicComplexProperty
				? ((DynamicComplexProperty) prop).getComplexType() : null;
		// A field without a complex type falls back to the 'bos_org' entity.
		String orgEntity = orgType == null ? "bos_org" : orgType.getName();
		List<QFilter> filters = new ArrayList<>();
		List<Long> orgIds = getPermOrgIds(prop, parameter.getEntityId(), parameter.getAppId(),
				parameter.getPermItemId());
		// Full permission adds no id condition. An empty permitted list adds one that matches no
		// rows.
		if (orgIds != null) {
			filters.add(new QFilter("id", "in", orgIds));
		}
		if (parameter.getFilter() != null) {
			filters.add(parameter.getFilter());
		}
		// A blank select list defaults to the id column.
		String select = StringUtils.isBlank(parameter.getSelectFields()) ? "id" : parameter.getSelectFields();
		ORM orm = ORM.create();
		// The data set is converted inside the try block while it is still open.
		// try-with-resources then closes it, even if the conversion throws.
		try (DataSet ds = orm.queryDataSet("kd.bos.entity.filter.PermissionFilterUtil.getMainOrgIds", orgEntity,
				select, filters.toArray(new QFilter[0]), parameter.getOrderBy(), parameter.getStart(),
				parameter.getTop(), null)) {
			return orm.toPlainDynamicObjectCollection(ds);
		}
	}
}
