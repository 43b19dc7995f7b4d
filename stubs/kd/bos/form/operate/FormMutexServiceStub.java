// Stand-in for the network mutex service: exclusive locks per form, group and pk, and intent locks per form and pk, held per page in this process.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks, intents and mutex groups sit in static maps of this JVM, so every stub instance in one
 * process sees them, while nothing outside the process does, unlike the real network mutex
 * service.
 */
public class FormMutexServiceStub implements IFormMutexService {

	/** formId|groupId|pk -> page holding the lock. */
	private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();
	/** formId|pk -> pages holding an intent. */
	private static final Map<String, Set<String>> INTENTS = new ConcurrentHashMap<>();
	/** formId -> mutex group. */
	private static final Map<String, String> GROUPS = new ConcurrentHashMap<>();

	private static final String DEFAULT_GROUP = "id";

	private final String pageId;

	public FormMutexServiceStub(String pageId) {
		this.pageId = pageId;
	}

	/** Sets the mutex group of a form (default "id"). */
	public static void setMutexGroup(String formId, String groupId) {
		GROUPS.put(formId, groupId);
	}

	private static List<String> pkList(Object pks) {
		List<String> list = new ArrayList<>();
		if (pks instanceof Object[]) {
			for (Object pk : (Object[]) pks) {
				list.add(String.valueOf(pk));
			}
		} else if (pks instanceof Collection) {
			for (Object pk : (Collection<?>) pks) {
				list.add(String.valueOf(pk));
			}
		} else if (pks != null) {
			list.add(String.valueOf(pks));
		}
		return list;
	}

	private static String group(String groupId) {
		return groupId == null || groupId.isEmpty() ? DEFAULT_GROUP : groupId;
	}

	@Override
	public MutexResult require(String formId, Object pks, String groupId, boolean allowIntent) {
		synchronized (LOCKS) {
			List<String> keys = pkList(pks);
			List<String> holders = new ArrayList<>();
			for (String pk : keys) {
				String owner = LOCKS.get(formId + "|" + group(groupId) + "|" + pk);
				if (owner != null && !owner.equals(pageId) && !holders.contains(owner)) {
					holders.add(owner);
				}
				if (!allowIntent) {
					Set<String> intents = INTENTS.get(formId + "|" + pk);
					if (intents != null) {
						for (String p : intents) {
							if (!p.equals(pageId) && !holders.contains(p)) {
								holders.add(p);
							}
						}
					}
				}
			}
			if (!holders.isEmpty()) {
				MutexResult result = new MutexResult(false, "locked by another page");
				result.setLockingPageIds(holders);
				return result;
			}
			for (String pk : keys) {
				LOCKS.put(formId + "|" + group(groupId) + "|" + pk, pageId);
			}
			return new MutexResult(true, null);
		}
	}

	@Override
	public MutexResult releaseMutex() {
		synchronized (LOCKS) {
			LOCKS.values().removeIf(pageId::equals);
			return new MutexResult(true, null);
		}
	}

	@Override
	public String getMutexGroupId(String formId, String entityId) {
		String group = GROUPS.get(formId);
		return group == null ? DEFAULT_GROUP : group;
	}

	@Override
	public IntentMutexResult requireIntent(String formId, Object pks) {
		synchronized (LOCKS) {
			List<String> keys = pkList(pks);
			for (String pk : keys) {
				for (Map.Entry<String, String> lock : LOCKS.entrySet()) {
					if (lock.getKey().startsWith(formId + "|") && lock.getKey().endsWith("|" + pk)
							&& !lock.getValue().equals(pageId)) {
						return new IntentMutexResult(false, "locked by page " + lock.getValue());
					}
				}
			}
			for (String pk : keys) {
				INTENTS.computeIfAbsent(formId + "|" + pk, k -> ConcurrentHashMap.newKeySet()).add(pageId);
			}
			return new IntentMutexResult(true, null);
		}
	}

	@Override
	public IntentMutexResult releaseIntent(String formId) {
		synchronized (LOCKS) {
			Iterator<Map.Entry<String, Set<String>>> it = INTENTS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Set<String>> e = it.next();
				if (e.getKey().startsWith(formId + "|")) {
					e.getValue().remove(pageId);
					if (e.getValue().isEmpty()) {
						it.remove();
					}
				}
			}
			return new IntentMutexResult(true, null);
		}
	}

	@Override
	public MutexResult destoryLockingPage(String formId, Object pks, String groupId, boolean destroy) {
		return destoryLockingPage(formId, pks, groupId, destroy, null);
	}

	/** Takes the locks on pks; with destroy, the other pages' locks on pks and extraKeys are removed first. */
	@Override
	public MutexResult destoryLockingPage(String formId, Object pks, String groupId, boolean destroy,
			List<String> extraKeys) {
		synchronized (LOCKS) {
			List<String> destroyed = new ArrayList<>();
			if (destroy) {
				List<String> keys = pkList(pks);
				if (extraKeys != null) {
					keys.addAll(extraKeys);
				}
				for (String pk : keys) {
					String lockKey = formId + "|" + group(groupId) + "|" + pk;
					String owner = LOCKS.get(lockKey);
					if (owner != null && !owner.equals(pageId)) {
						LOCKS.remove(lockKey);
						if (!destroyed.contains(owner)) {
							destroyed.add(owner);
						}
					}
				}
			}
			MutexResult result = require(formId, pks, groupId, true);
			if (result.isSuccess()) {
				result.setLockingPageIds(destroyed);
			}
			return result;
		}
	}
}
