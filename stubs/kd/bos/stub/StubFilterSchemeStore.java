// Stand-in for the host's filter scheme tables (schemes per form and user, the share table, per-user default marks), kept in memory.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;

/**
 * 过滤方案存储（全进程共享）。读出的方案都是副本，改动须经保存写回。
 */
public final class StubFilterSchemeStore {

	private static final Map<String, FilterScheme> SCHEMES = new LinkedHashMap<>();
	private static final Set<String> F7_SCHEMES = new LinkedHashSet<>();
	/** 方案 id -> 共享记录 */
	private static final Map<String, Share> SHARES = new HashMap<>();
	/** 用户 -> (方案 id -> 1 默认 / 0 否)：共享方案、预置方案的用户默认标记 */
	private static final Map<Long, Map<String, Integer>> USER_DEFAULTS = new HashMap<>();
	/** 方案 id -> 复制到共享表 schemeid 列的值 */
	private static final Map<String, String> COPIED_SCHEME_IDS = new HashMap<>();
	private static long nextId = 1000;

	private StubFilterSchemeStore() {
	}

	private static final class Share {
		private final long shareId;
		private final Set<Long> userIds = new LinkedHashSet<>();

		private Share(long shareId) {
			this.shareId = shareId;
		}
	}

	/** 清空全部数据。 */
	public static synchronized void clear() {
		SCHEMES.clear();
		F7_SCHEMES.clear();
		SHARES.clear();
		USER_DEFAULTS.clear();
		COPIED_SCHEME_IDS.clear();
	}

	/** 保存方案（存副本）；没有 id 时给出新 id，没有创建时间时记当前时间。返回 id。 */
	public static synchronized String save(FilterScheme scheme, boolean f7) {
		if (scheme.getId() == null || scheme.getId().trim().isEmpty()) {
			scheme.setId(Long.toString(nextId++));
		}
		if (scheme.getCreateTime() == null) {
			scheme.setCreateTime(new Date());
		}
		SCHEMES.put(scheme.getId(), copy(scheme));
		if (f7) {
			F7_SCHEMES.add(scheme.getId());
		}
		return scheme.getId();
	}

	/** 方案副本；不存在时为 null。 */
	public static synchronized FilterScheme get(String schemeId) {
		FilterScheme scheme = schemeId == null ? null : SCHEMES.get(schemeId);
		return scheme == null ? null : copy(scheme);
	}

	/** 是否为 F7 过滤面板的方案。 */
	public static synchronized boolean isF7(String schemeId) {
		return F7_SCHEMES.contains(schemeId);
	}

	public static synchronized boolean delete(String schemeId) {
		F7_SCHEMES.remove(schemeId);
		SHARES.remove(schemeId);
		COPIED_SCHEME_IDS.remove(schemeId);
		for (Map<String, Integer> marks : USER_DEFAULTS.values()) {
			marks.remove(schemeId);
		}
		return SCHEMES.remove(schemeId) != null;
	}

	/** 表单上用户自己的方案与预置方案。 */
	public static synchronized List<FilterScheme> list(String formId, long userId, boolean f7) {
		List<FilterScheme> list = new ArrayList<>();
		for (FilterScheme scheme : SCHEMES.values()) {
			if (sameForm(scheme, formId) && F7_SCHEMES.contains(scheme.getId()) == f7
					&& (scheme.isFixed() || scheme.getUserId() == userId)) {
				list.add(copy(scheme));
			}
		}
		return list;
	}

	/** 表单上别人共享给该用户的方案。 */
	public static synchronized List<FilterScheme> sharedList(String formId, long userId, boolean f7) {
		List<FilterScheme> list = new ArrayList<>();
		for (FilterScheme scheme : SCHEMES.values()) {
			Share share = SHARES.get(scheme.getId());
			if (share != null && share.userIds.contains(userId) && scheme.getUserId() != userId
					&& sameForm(scheme, formId) && F7_SCHEMES.contains(scheme.getId()) == f7) {
				list.add(copy(scheme));
			}
		}
		return list;
	}

	/** 把方案共享给用户（共享表单的保存结果）：方案记为共享，返回共享记录主键。 */
	public static synchronized long share(String schemeId, Long... userIds) {
		FilterScheme scheme = SCHEMES.get(schemeId);
		if (scheme == null) {
			throw new IllegalArgumentException("no filter scheme " + schemeId);
		}
		Share share = SHARES.get(schemeId);
		if (share == null) {
			share = new Share(nextId++);
			SHARES.put(schemeId, share);
		}
		for (Long userId : userIds) {
			share.userIds.add(userId);
		}
		scheme.setShare(true);
		return share.shareId;
	}

	/** 该用户不再接收共享方案；方案不共享给该用户时返回 false。 */
	public static synchronized boolean unshareUser(String schemeId, long userId) {
		Share share = SHARES.get(schemeId);
		if (share == null || !share.userIds.remove(userId)) {
			return false;
		}
		Map<String, Integer> marks = USER_DEFAULTS.get(userId);
		if (marks != null) {
			marks.remove(schemeId);
		}
		return true;
	}

	public static synchronized Long getShareId(String schemeId) {
		Share share = SHARES.get(schemeId);
		return share == null ? null : share.shareId;
	}

	/** 设置某用户在方案所属表单上的默认方案（自己的方案写方案本身，共享/预置方案写用户标记）；取消只动这一个方案。 */
	public static synchronized void setDefault(long userId, String schemeId, boolean isDefault) {
		FilterScheme target = SCHEMES.get(schemeId);
		if (target == null) {
			return;
		}
		Map<String, Integer> marks = USER_DEFAULTS.computeIfAbsent(userId, k -> new HashMap<>());
		if (isDefault) {
			boolean f7 = F7_SCHEMES.contains(schemeId);
			for (FilterScheme scheme : SCHEMES.values()) {
				if (sameForm(scheme, target.getFormId()) && F7_SCHEMES.contains(scheme.getId()) == f7) {
					if (scheme.getUserId() == userId && !scheme.isFixed()) {
						scheme.setDefault(false);
					}
					if (marks.containsKey(scheme.getId())) {
						marks.put(scheme.getId(), 0);
					}
				}
			}
		}
		if (target.getUserId() == userId && !target.isFixed()) {
			target.setDefault(isDefault);
		} else {
			marks.put(schemeId, isDefault ? 1 : 0);
		}
	}

	/** 该用户设置过默认标记的方案（只含 schemeIds 中的）。 */
	public static synchronized Map<String, Integer> getUserDefaults(long userId, List<String> schemeIds) {
		Map<String, Integer> result = new HashMap<>();
		Map<String, Integer> marks = USER_DEFAULTS.get(userId);
		if (marks != null) {
			for (String schemeId : schemeIds) {
				if (marks.containsKey(schemeId)) {
					result.put(schemeId, marks.get(schemeId));
				}
			}
		}
		return result;
	}

	public static synchronized void copySchemeId(String schemeId) {
		if (SCHEMES.containsKey(schemeId)) {
			COPIED_SCHEME_IDS.put(schemeId, schemeId);
		}
	}

	/** 共享前复制到共享表 schemeid 列的方案 id；未复制时为 null。 */
	public static synchronized String getCopiedSchemeId(String schemeId) {
		return COPIED_SCHEME_IDS.get(schemeId);
	}

	private static boolean sameForm(FilterScheme scheme, String formId) {
		return formId == null ? scheme.getFormId() == null : formId.equalsIgnoreCase(scheme.getFormId());
	}

	private static FilterScheme copy(FilterScheme source) {
		FilterScheme scheme = new FilterScheme();
		scheme.setId(source.getId());
		scheme.setFormId(source.getFormId());
		scheme.setUserId(source.getUserId());
		Map<String, FilterSchemeL> names = new LinkedHashMap<>();
		for (Map.Entry<String, FilterSchemeL> entry : source.getLocaleFilterScheme().entrySet()) {
			names.put(entry.getKey(), new FilterSchemeL(entry.getValue() == null ? null : entry.getValue().getName()));
		}
		scheme.setSchemeName(source.getSchemeName());
		scheme.setLocaleFilterScheme(names);
		scheme.setScheme(source.getScheme());
		scheme.setDescription(source.getDescription());
		scheme.setDefault(source.isDefault());
		scheme.setFixed(source.isFixed());
		scheme.setShare(source.isShare());
		scheme.setCreateTime(source.getCreateTime());
		return scheme;
	}
}
