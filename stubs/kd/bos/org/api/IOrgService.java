// Stand-in for the organisation service's interface.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

	/** The given org ids that have the org function (duty), in the given order. */
	List<Long> filterOrgDuty(List<Long> orgIds, String orgFunc);

	/** The superior orgs of an org in an org view, nearest first. */
	List<Long> getAllSuperiorOrgs(String viewId, Long orgId);

	/** The order-by text used to sort org lists. */
	String getOrgSortFields();
}
