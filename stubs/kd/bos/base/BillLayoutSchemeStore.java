// Stand-in for the layout-scheme assignments: which layout form a bill uses for an org and a bill type, held in memory.
package kd.bos.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;

public class BillLayoutSchemeStore {

	private static final Map<String, Object[]> SCHEMES = new ConcurrentHashMap<>();

	/** Assigns scheme schemeId (layout form layoutNumber) to the org and bill type. */
	public static void assign(long orgId, long billTypeId, long schemeId, String layoutNumber) {
		SCHEMES.put(orgId + "|" + billTypeId, new Object[] { schemeId, layoutNumber });
	}

	public static void clear() {
		SCHEMES.clear();
	}

	/** The assignment of the org and bill type, or null. */
	static BillLayoutSchemeAssignEntity find(long orgId, long billTypeId) {
		Object[] s = SCHEMES.get(orgId + "|" + billTypeId);
		if (s == null) {
			return null;
		}
		BillLayoutSchemeAssignEntity e = new BillLayoutSchemeAssignEntity();
		e.setId((Long) s[0]);
		return e;
	}

	static String layoutOf(long orgId, long billTypeId) {
		Object[] s = SCHEMES.get(orgId + "|" + billTypeId);
		return s == null ? null : (String) s[1];
	}
}
