/*
 * Static entry point for tracing: create makes non-realtime spans, finish logs a closed span, and
 * throwException logs an exception with its tags. All output goes to a java.util.logging logger at
 * FINE, and isLoggable checks skip building message strings when FINE is off.
 */
package kd.bos.dataentity.trace;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 实体跟踪：片段与异常写到 java.util.logging（FINE 级），没有实时跟踪服务。
 */
public final class EntityTracer {

	private static final Logger LOGGER = Logger.getLogger(EntityTracer.class.getName());

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan(type, name, false);
	}

	/** 记下一个即将抛出的异常及其上下文标签（异常由调用方抛出）。 */
	public static void throwException(String type, String name, String message, Throwable e, Map<String, Object> tags) {
		if (LOGGER.isLoggable(Level.FINE)) {
			// For type "orm", name "save", message "x" and empty tags the record reads "orm.save:
			// x {}" with the throwable attached.
			LOGGER.log(Level.FINE, type + "." + name + (message == null ? "" : ": " + message) + " " + tags, e);
		}
	}

	static void finish(EntityTraceSpan span) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(span.toString());
		}
	}
}
