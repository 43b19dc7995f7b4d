// Stand-in for the basedata control service: which orgs may use which basedata rows, held in memory; rows come from the ORM stand-in.
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceStub implements IBaseDataService {

	/** entity -> org -> ids the org may use. */
	private final Map<String, Map<Long, Set<Object>>> assigned = new ConcurrentHashMap<>();

	private static String key(String entityName) {
		return entityName.toLowerCase(Locale.ENGLISH);
	}

	/** Puts an entity under basedata control and lets an org use the given row ids. */
	public void assign(String entityName, long orgId, Object... ids) {
		Set<Object> set = assigned.computeIfAbsent(key(entityName), k -> new ConcurrentHashMap<>())
				.computeIfAbsent(orgId, k -> new LinkedHashSet<>());
		for (Object id : ids) {
			set.add(id);
		}
	}

	@Override
	public QFilter getBaseDataFilter(String entityName, Long orgId) {
		Map<Long, Set<Object>> byOrg = assigned.get(key(entityName));
		if (byOrg == null) {
			// not under basedata control: limits nothing
			return new QFilter("id", "not in", new ArrayList<>());
		}
		Set<Object> ids = orgId == null ? null : byOrg.get(orgId);
		return new QFilter("id", "in", ids == null ? new ArrayList<>() : new ArrayList<>(ids));
	}

	@Override
	public boolean checkBaseDataCtrl(String entityName) {
		return assigned.containsKey(key(entityName));
	}

	@Override
	public DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectProperties) {
		return ORM.create().query(entityName, selectProperties,
				new QFilter[] { getBaseDataFilter(entityName, orgId), filter }, null);
	}
}
