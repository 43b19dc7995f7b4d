/*
 * Builds lists of QFilter conditions for filtering and for F7 lookups. Each builder collects
 * conditions in a fixed order, drops any helper result that is null, and returns a list that the
 * caller combines itself. In both F7 builders, caller-supplied filters come last. The private
 * helpers resolve the referenced entity type, the model's main organisation key and the enable
 * condition shared by the builders. Permission lookups read the current user from RequestContext,
 * which must be set.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

/**
 * 过滤辅助方法：有效过滤值、F7 过滤条件、数据权限条件。
 */
public final class FilterUtil {

	private FilterUtil() {
	}

	/** 去掉 null 与空白值后的文本值。 */
	public static List<String> getValidValues(List<Object> values) {
		List<String> valid = new ArrayList<>();
		if (values == null) {
			return valid;
		}
		for (Object value : values) {
			// A value counts only if its toString is non-blank, so null and ' ' are dropped while
			// 0 is kept as '0'.
			if (value != null && StringUtils.isNotBlank(value.toString())) {
				valid.add(value.toString());
			}
		}
		return valid;
	}

	/**
	 * 基础资料实体的数据权限条件（不含 null）：权限服务给出的数据权限；isShowUsed 时只取启用的数据；
	 * isShowApproved 时只取已审核的数据。
	 */
	public static List<QFilter> buildDataPermissionFilter(String entityId, boolean isShowUsed, boolean isShowApproved) {
		List<QFilter> filters = new ArrayList<>();
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// No app id is passed here, unlike the ref-bill builder, and a new empty map is given as
		// the extra parameters.
		QFilter permFilter = permissionService.getDataPermWithOrg(RequestContext.get().getCurrUserId(), null, entityId,
				new HashMap<>());
		if (permFilter != null) {
			filters.add(permFilter);
		}
		// The metadata is looked up once and shared by the enable check and the approval check.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		if (isShowUsed) {
			QFilter enableFilter = getEnableFilter(entityType);
			if (enableFilter != null) {
				filters.add(enableFilter);
			}
		}
		if (isShowApproved) {
			QFilter approvedFilter = PermissionFilterUtil.getApprovedFilter(entityType);
			if (approvedFilter != null) {
				filters.add(approvedFilter);
			}
		}
		return filters;
	}

	/**
	 * 基础资料字段 F7 的过滤条件：主组织字段按权限组织过滤；受控基础资料按模型主组织的可用范围过滤；
	 * isShowUsed 时只取启用的数据；最后加上 customQFilters。
	 *
	 * @param entityId 字段所在的业务实体
	 */
	public static List<QFilter> buildBaseDataF7QFilters(IBasedataField basedataProp, IDataModel model, String appId,
			String entityId, List<QFilter> customQFilters, String permItemId, boolean isShowUsed) {
		List<QFilter> filters = new ArrayList<>();
		// Only main-organisation fields get the permission-organisation condition. orgFunc is
		// empty and orgId is -1, so neither a function nor a single organisation narrows it.
		if (EntityTypeUtil.isMainOrgProp((IDataEntityProperty) basedataProp)) {
			QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter(basedataProp, entityId, appId, null, "", -1,
					permItemId);
			if (mainOrgFilter != null) {
				filters.add(mainOrgFilter);
			}
		}
		MainEntityType refType = getRefType(basedataProp);
		if (refType != null) {
			IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
			Long useOrgId = getMainOrgId(model);
			// The usage-range condition is added only when three things hold: the service exists,
			// the model has a numeric main-organisation key, and the referenced type is
			// controlled. Otherwise no usage-range restriction applies.
			if (baseDataService != null && useOrgId != null && baseDataService.checkBaseDataCtrl(refType.getName())) {
				QFilter ctrlFilter = baseDataService.getBaseDataFilter(refType.getName(), useOrgId);
				if (ctrlFilter != null) {
					filters.add(ctrlFilter);
				}
			}
			if (isShowUsed) {
				QFilter enableFilter = getEnableFilter(refType);
				if (enableFilter != null) {
					filters.add(enableFilter);
				}
			}
		}
		if (customQFilters != null) {
			// Custom filters are appended after the built ones, keeping their order.
			filters.addAll(customQFilters);
		}
		return filters;
	}

	/**
	 * 关联单据字段 F7 的过滤条件：关联单据的数据权限；isShowApproved 时只取已审核的单据；最后加上 customQFilters。
	 */
	public static List<QFilter> buildRefBillF7QFilters(IRefBillField refBillProp, IDataModel model, String appId,
			String entityId, List<QFilter> customQFilters, String permItemId, boolean isShowApproved) {
		List<QFilter> filters = new ArrayList<>();
		MainEntityType refType = getRefType(refBillProp);
		if (refType != null) {
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			QFilter permFilter = permissionService.getDataPermWithOrg(RequestContext.get().getCurrUserId(), appId,
					refType.getName(), new HashMap<>());
			if (permFilter != null) {
				filters.add(permFilter);
			}
			if (isShowApproved) {
				QFilter approvedFilter = PermissionFilterUtil.getApprovedFilter(refType);
				if (approvedFilter != null) {
					filters.add(approvedFilter);
				}
			}
		}
		if (customQFilters != null) {
			filters.addAll(customQFilters);
		}
		return filters;
	}

	private static MainEntityType getRefType(Object prop) {
		// Any property that is not a complex property has no referenced type and gives null, which
		// skips all reference-based conditions.
		if (!(prop instanceof DynamicComplexProperty)) {
			return null;
		}
		IDataEntityType type = ((DynamicComplexProperty) prop).getComplexType();
		if (type instanceof MainEntityType) {
			return (MainEntityType) type;
		}
		// A complex type that is not already a MainEntityType is reloaded by name from the
		// metadata cache.
		return type == null ? null : EntityMetadataCache.getDataEntityType(type.getName());
	}

	/** 模型主组织的主键；没有主组织或未填写时为 null。 */
	private static Long getMainOrgId(IDataModel model) {
		if (model == null || model.getDataEntityType() == null
				|| StringUtils.isBlank(model.getDataEntityType().getMainOrg())) {
			return null;
		}
		Object org = model.getValue(model.getDataEntityType().getMainOrg());
		// The main-organisation value may be a loaded object or a bare key. A DynamicObject is
		// reduced to its primary key first.
		Object pk = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
		// Only numeric keys are accepted: a key of 100 gives 100L, while a string key gives null.
		return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : null;
	}

	/** 实体有启用字段 enable 时为 enable = '1'，否则为 null。 */
	private static QFilter getEnableFilter(MainEntityType entityType) {
		if (entityType == null) {
			return null;
		}
		IDataEntityProperty enableProp = entityType.getProperties().get("enable");
		// The condition is built only when the 'enable' property is a BillStatusProp. Any other
		// kind of property, or no property at all, yields null.
		return enableProp instanceof BillStatusProp ? new QFilter("enable", "=", "1") : null;
	}
}
