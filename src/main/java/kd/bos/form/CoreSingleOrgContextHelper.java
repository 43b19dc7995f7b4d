/*
 * Presets the main organization on filter columns when the user has exactly one permitted org for
 * it. The code finds the entity's main org property and asks PermissionService for the current
 * user's permitted orgs on that field under a fixed permission item. It then marks each matching
 * filter column in place.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * 单组织上下文：当前用户在实体上只有一个有权限的主组织时，把它预置到过滤列。
 */
public final class CoreSingleOrgContextHelper {

	private static final String VIEW_PERM_ITEM = "47150e89000000ac";

	private CoreSingleOrgContextHelper() {
	}

	/**
	 * 用户在实体的主组织字段上只有一个有权限的组织时，主组织过滤列（fieldName 以主组织字段开头）加上
	 * singleOrg=true 与 defaultOrgId；其它情况不改动。
	 *
	 * @param fieldMap   过滤表格的列（键 filterColumns）
	 * @param entityType 过滤的实体
	 */
	public static void createFilterGridSingleOrgContext(Map<String, List<Map<String, Object>>> fieldMap,
			MainEntityType entityType) {
		// Returns early without changes when the map, the entity, the main org name or the
		// filterColumns list is missing.
		if (fieldMap == null || entityType == null || StringUtils.isBlank(entityType.getMainOrg())
				|| fieldMap.get("filterColumns") == null) {
			return;
		}
		IDataEntityProperty mainOrgProp = entityType.findProperty(entityType.getMainOrg());
		// Only a basedata-typed main org property is handled; otherwise the columns stay
		// unchanged.
		if (!(mainOrgProp instanceof IBasedataField)) {
			return;
		}
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		HasPermOrgResult result = permissionService.getAppointFieldPermOrgs(RequestContext.get().getCurrUserId(), null,
				entityType.getName(), VIEW_PERM_ITEM, mainOrgProp.getName());
		// All-org permission, a null list, or zero or several orgs leave the columns untouched;
		// e.g. two permitted orgs give no preset.
		if (result == null || result.hasAllOrgPerm() || result.getHasPermOrgs() == null
				|| result.getHasPermOrgs().size() != 1) {
			return;
		}
		Long orgId = result.getHasPermOrgs().get(0);
		for (Map<String, Object> column : fieldMap.get("filterColumns")) {
			Object fieldName = column.get("fieldName");
			// Only the part before the first dot is compared, ignoring case, so "org.name" and
			// "ORG" both match a main org named "org".
			if (fieldName != null && fieldName.toString().split("\\.")[0].equalsIgnoreCase(mainOrgProp.getName())) {
				column.put("singleOrg", true);
				column.put("defaultOrgId", orgId);
			}
		}
	}
}
