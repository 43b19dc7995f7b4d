/*
 * Null-safe emptiness checks for collections and maps, in which null counts as empty.
 */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * ORM 层集合工具。
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
