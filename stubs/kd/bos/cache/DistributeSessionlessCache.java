// Stand-in for a region of the distributed cache: a map whose entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private static final class Entry {
		final Object value;
		final long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	/** The value, or null when absent or expired. */
	public Object get(String key) {
		Entry e = entries.get(key);
		if (e == null) {
			return null;
		}
		if (e.expireAt > 0 && System.currentTimeMillis() >= e.expireAt) {
			entries.remove(key, e);
			return null;
		}
		return e.value;
	}

	/** Stores the value for timeoutSeconds; 0 or less keeps it without expiry. */
	public void put(String key, String value, int timeoutSeconds) {
		long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
		entries.put(key, new Entry(value, expireAt));
	}
}
