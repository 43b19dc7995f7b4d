// Stand-in for the metadata service's interface.
package kd.bos.service.metadata;

import java.util.List;
import java.util.Map;

public interface MetadataService {

	/** The given fields ({id, key, ...}) that the form metadata still references elsewhere, each with its references. */
	List<Map<String, Object>> getFiledReferencedList(Map<String, Object> formMetadata, List<Map<String, Object>> fields);

	/** The client (runtime) metadata JSON of a form. */
	String loadClientFormMeta(String formId);
}
