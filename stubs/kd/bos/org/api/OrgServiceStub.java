// Stand-in for the organisation service: org duties and org-view parents held in memory, filled by the host.
package kd.bos.org.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OrgServiceStub implements IOrgService {

	private final Map<Long, Set<String>> duties = new ConcurrentHashMap<>();
	private final Map<String, Map<Long, Long>> parents = new ConcurrentHashMap<>();
	private volatile String orgSortFields = "";

	/** Gives an org its org functions. */
	public void setOrgDuties(long orgId, String... orgFuncs) {
		duties.put(orgId, new HashSet<>(Arrays.asList(orgFuncs)));
	}

	/** Puts an org under a parent in an org view. */
	public void setParent(String viewId, long orgId, long parentId) {
		parents.computeIfAbsent(viewId, v -> new ConcurrentHashMap<>()).put(orgId, parentId);
	}

	public void setOrgSortFields(String fields) {
		this.orgSortFields = fields;
	}

	@Override
	public List<Long> filterOrgDuty(List<Long> orgIds, String orgFunc) {
		List<Long> result = new ArrayList<>();
		for (Long id : orgIds) {
			Set<String> funcs = duties.get(id);
			if (funcs != null && funcs.contains(orgFunc)) {
				result.add(id);
			}
		}
		return result;
	}

	@Override
	public List<Long> getAllSuperiorOrgs(String viewId, Long orgId) {
		List<Long> result = new ArrayList<>();
		Map<Long, Long> view = parents.get(viewId);
		if (view == null || orgId == null) {
			return result;
		}
		Long current = view.get(orgId);
		while (current != null && !result.contains(current) && !current.equals(orgId)) {
			result.add(current);
			current = view.get(current);
		}
		return result;
	}

	@Override
	public String getOrgSortFields() {
		return orgSortFields;
	}
}
