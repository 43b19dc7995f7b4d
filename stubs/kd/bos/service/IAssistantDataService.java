// Stand-in for the assistant data service's interface.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IAssistantDataService {

	/** The filter limiting assistant data of a type to the rows the org may use. */
	QFilter getAssistantDataFilter(long asstTypeId, Long orgId);

	/** The org view that controls an assistant data type. */
	String getAssistantDataCtrlView(long asstTypeId);
}
