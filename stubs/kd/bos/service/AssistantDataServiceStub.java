// Stand-in for the assistant data service: control views per type held in memory; rows are scoped to the org and its superiors.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;

public class AssistantDataServiceStub implements IAssistantDataService {

	private static final String DETAIL = "bos_assistantdata_detail";

	private final Map<Long, String> ctrlViews = new ConcurrentHashMap<>();

	/** Sets the org view that controls an assistant data type. */
	public void setAssistantDataCtrlView(long asstTypeId, String viewId) {
		ctrlViews.put(asstTypeId, viewId);
	}

	@Override
	public String getAssistantDataCtrlView(long asstTypeId) {
		return ctrlViews.get(asstTypeId);
	}

	/** Rows of the type ("group") created by the org or one of its superiors in the type's control view. */
	@Override
	public QFilter getAssistantDataFilter(long asstTypeId, Long orgId) {
		QFilter filter = new QFilter("group", "=", asstTypeId);
		if (orgId == null) {
			return filter;
		}
		List<Long> orgs = new ArrayList<>();
		orgs.add(orgId);
		IOrgService orgService = ServiceFactory.getService(IOrgService.class);
		String view = getAssistantDataCtrlView(asstTypeId);
		if (orgService != null && view != null) {
			orgs.addAll(orgService.getAllSuperiorOrgs(view, orgId));
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(DETAIL);
		String orgProp = type == null || type.getMainOrg() == null || type.getMainOrg().isEmpty() ? "createorg"
				: type.getMainOrg();
		return filter.and(new QFilter(orgProp, "in", orgs));
	}
}
