// Stand-in for the basedata control service's interface.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

	/** The filter limiting a basedata entity to the rows the org may use. */
	QFilter getBaseDataFilter(String entityName, Long orgId);

	/** Whether the entity's rows are assigned to orgs (basedata control). */
	boolean checkBaseDataCtrl(String entityName);

	/** The rows the org may use that meet the filter, with the comma-separated properties. */
	DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectProperties);
}
