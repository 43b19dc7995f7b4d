// Stand-in for the metadata service: client form metas registered by the host; field references found by scanning the given metadata.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

public class MetadataServiceStub implements MetadataService {

	private final Map<String, String> clientMetas = new ConcurrentHashMap<>();

	/** Registers the client metadata of a form ({items:[{id, columns, items...}]}), as a map or JSON text. */
	public void registerClientFormMeta(String formId, Object meta) {
		clientMetas.put(formId, meta instanceof String ? (String) meta : JSON.toJSONString(meta));
	}

	/** A form without registered client metadata has an empty one. */
	@Override
	public String loadClientFormMeta(String formId) {
		String meta = clientMetas.get(formId);
		return meta == null ? "{}" : meta;
	}

	/**
	 * Each field is referenced when a text anywhere in the metadata, outside the field's own node
	 * (the map whose id is the field's id), names the field's key as a whole word; the result
	 * holds, per referenced field, its id, key and the paths of the referencing texts ("refs").
	 */
	@Override
	public List<Map<String, Object>> getFiledReferencedList(Map<String, Object> formMetadata,
			List<Map<String, Object>> fields) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (formMetadata == null || fields == null) {
			return result;
		}
		for (Map<String, Object> field : fields) {
			Object key = field.get("key");
			if (key == null || key.toString().isEmpty()) {
				continue;
			}
			Object id = field.get("id");
			Pattern word = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(key.toString()) + "(?![A-Za-z0-9_])");
			List<String> refs = new ArrayList<>();
			scan(formMetadata, "", id == null ? null : id.toString(), word, refs);
			if (!refs.isEmpty()) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("id", id);
				entry.put("key", key);
				entry.put("refs", refs);
				result.add(entry);
			}
		}
		return result;
	}

	private static void scan(Object node, String path, String ownId, Pattern word, List<String> refs) {
		if (node instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) node;
			Object nodeId = map.containsKey("id") ? map.get("id") : map.get("Id");
			if (ownId != null && nodeId != null && ownId.equals(nodeId.toString())) {
				return;
			}
			for (Map.Entry<?, ?> e : map.entrySet()) {
				scan(e.getValue(), path + "/" + e.getKey(), ownId, word, refs);
			}
		} else if (node instanceof List) {
			List<?> list = (List<?>) node;
			for (int i = 0; i < list.size(); i++) {
				scan(list.get(i), path + "[" + i + "]", ownId, word, refs);
			}
		} else if (node instanceof String && word.matcher((String) node).find()) {
			refs.add(path);
		}
	}
}
