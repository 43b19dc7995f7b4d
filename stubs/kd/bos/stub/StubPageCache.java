// Stand-in for the host runtime's page cache: the string map kept per page between requests.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class StubPageCache implements IPageCache {

	private final Map<String, String> values = new LinkedHashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	/** everything cached, for tests */
	public Map<String, String> getAll() {
		return values;
	}
}
