// Stand-in for the permission service's interface.
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

	/** The data-rule filter on a basedata field of an entity for the user, or null when no rule applies. */
	QFilter getDataRuleForBdProp(long userId, String appId, String entityId, String propKey);

	QFilter getDataRuleForBdProp(long userId, String appId, String entityId, String propKey, String permItemId,
			Map<String, Object> customParams);

	/** The data-permission filter (org scope) of an entity for the user, or null when all data is allowed. */
	QFilter getDataPermWithOrg(long userId, String appId, String entityId, Map<String, Object> customParams);

	/** The orgs in which the user holds the permission item on the entity, through the given field. */
	HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityId, String permItemId,
			String propKey);
}
