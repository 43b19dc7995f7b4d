/*
 * Tracing span that collects tags in insertion order and, when closed (for example by
 * try-with-resources), hands itself to EntityTracer.finish, which logs it. EntityTracer.create
 * builds spans with realtime false.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 跟踪片段：收集标签，关闭时结束。没有接入实时跟踪时不上报。
 */
public class EntityTraceSpan implements AutoCloseable {

	private final String type;
	private final String name;
	private final boolean realtime;
	/**
	 * addTag and addLocaleTag both write here; a repeated key overwrites the value but keeps its
	 * first position, and toString prints the map after "type:name", e.g. "orm:save{rows=3}".
	 */
	private final Map<String, Object> tags = new LinkedHashMap<>();

	EntityTraceSpan(String type, String name, boolean realtime) {
		this.type = type;
		this.name = name;
		this.realtime = realtime;
	}

	/** 是否接入了实时跟踪；调用方据此决定是否收集代价较高的标签。 */
	public boolean isRealtime() {
		return realtime;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	/** 只在本地记录的标签。 */
	public void addLocaleTag(String key, Object value) {
		tags.put(key, value);
	}

	@Override
	public void close() {
		EntityTracer.finish(this);
	}

	@Override
	public String toString() {
		return type + ":" + name + tags;
	}
}
