/*
 * Records each sponsor's answer to an interaction and round-trips the whole set through JSON.
 * toJsonString writes the map, and fromJsonString rebuilds a new instance entry by entry through
 * put.
 */
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 各交互发起方的确认结果（发起方 → 结果，如 "Yes"），随操作选项以 JSON 传递。
 */
public class InteractionConfirmResult {

	/**
	 * Insertion order is kept, so the JSON lists sponsors in the order they were answered. Putting
	 * the same sponsor again replaces its answer without moving it.
	 */
	private Map<String, String> results = new LinkedHashMap<>();

	public Map<String, String> getResults() {
		return results;
	}

	public void put(String sponsor, String result) {
		results.put(sponsor, result);
	}

	public String toJsonString() {
		return SerializationUtils.toJsonString(results);
	}

	/** 由 JSON 还原；空文本得到没有结果的对象。 */
	@SuppressWarnings("unchecked")
	public static InteractionConfirmResult fromJsonString(String json) {
		InteractionConfirmResult result = new InteractionConfirmResult();
		// Null or whitespace-only text skips parsing and yields an empty result.
		if (json != null && !json.trim().isEmpty()) {
			Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
			if (map != null) {
				for (Map.Entry<String, Object> e : map.entrySet()) {
					// Non-text values become text, so a JSON true is stored as "true"; null values
					// stay null.
					result.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
				}
			}
		}
		return result;
	}
}
