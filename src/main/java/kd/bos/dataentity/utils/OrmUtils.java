/*
 * Caches one DataEntityType per Java class, built with DataEntityType's Class constructor on first
 * request and reused afterwards.
 */
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * ORM 工具。
 */
public final class OrmUtils {

	private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

	private OrmUtils() {
	}

	/** Java 类对应的实体类型（按类缓存）。 */
	public static IDataEntityType getDataEntityType(Class<?> cls) {
		// ConcurrentHashMap.computeIfAbsent builds at most one type per class, even when threads
		// ask concurrently.
		return TYPES.computeIfAbsent(cls, DataEntityType::new);
	}
}
