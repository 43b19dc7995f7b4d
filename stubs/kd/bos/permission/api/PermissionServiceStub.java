// Stand-in for the permission service: data rules, org data permissions and field permission orgs held in memory.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class PermissionServiceStub implements PermissionService {

	private final Map<String, QFilter> dataRules = new ConcurrentHashMap<>();
	private final Map<String, List<Long>> permOrgs = new ConcurrentHashMap<>();
	private final Map<String, List<Long>> fieldPermOrgs = new ConcurrentHashMap<>();

	private static String key(long userId, String entityId, String propKey) {
		return userId + "|" + entityId + "|" + propKey;
	}

	/** Sets the data rule that a user meets on a basedata field of an entity. */
	public void setDataRule(long userId, String entityId, String propKey, QFilter rule) {
		dataRules.put(key(userId, entityId, propKey), rule);
	}

	/** Limits a user's data of an entity to the given orgs (through the entity's main org field, else "org"). */
	public void setPermOrgs(long userId, String entityId, List<Long> orgIds) {
		permOrgs.put(key(userId, entityId, ""), new ArrayList<>(orgIds));
	}

	/** Limits a user, through one field of an entity, to the given orgs. */
	public void setFieldPermOrgs(long userId, String entityId, String propKey, List<Long> orgIds) {
		fieldPermOrgs.put(key(userId, entityId, propKey), new ArrayList<>(orgIds));
	}

	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, String entityId, String propKey) {
		QFilter rule = dataRules.get(key(userId, entityId, propKey));
		return rule == null ? null : copy(rule);
	}

	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, String entityId, String propKey, String permItemId,
			Map<String, Object> customParams) {
		return getDataRuleForBdProp(userId, appId, entityId, propKey);
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityId, Map<String, Object> customParams) {
		List<Long> orgs = permOrgs.get(key(userId, entityId, ""));
		if (orgs == null) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		String orgProp = type == null || type.getMainOrg() == null || type.getMainOrg().isEmpty() ? "org" : type.getMainOrg();
		return new QFilter(orgProp, "in", new ArrayList<>(orgs));
	}

	@Override
	public HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityId, String permItemId,
			String propKey) {
		List<Long> orgs = fieldPermOrgs.get(key(userId, entityId, propKey));
		return orgs == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, new ArrayList<>(orgs));
	}

	/** Callers may extend a returned filter in place, so each call gets its own copy. */
	private static QFilter copy(QFilter f) {
		QFilter c = new QFilter(f.getProperty(), f.getCP(), f.getValue());
		for (QFilter.QFilterNest n : f.getNests()) {
			if (QFilter.QFilterNest.OR.equals(n.getOp())) {
				c.or(copy(n.getFilter()));
			} else {
				c.and(copy(n.getFilter()));
			}
		}
		return c;
	}
}
