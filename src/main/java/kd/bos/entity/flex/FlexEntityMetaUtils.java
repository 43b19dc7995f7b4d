/*
 * Keeps a process-wide registry of flex types by id, and reads a logging switch from the system
 * properties.
 */
package kd.bos.entity.flex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 弹性域元数据：已注册的弹性域类型，及日志开关（系统属性 kd.bos.flex.outlog，缺省关）。
 */
public class FlexEntityMetaUtils {

	/**
	 * A ConcurrentHashMap, so registration and lookup may run on different threads. Registering an
	 * id again replaces the earlier type.
	 */
	private static final Map<String, FlexType> FLEX_TYPES = new ConcurrentHashMap<>();

	private FlexEntityMetaUtils() {
	}

	/** 注册弹性域类型（按标识）。 */
	public static void registerFlexType(FlexType flexType) {
		FLEX_TYPES.put(flexType.getId(), flexType);
	}

	/** 按标识取弹性域类型；未注册时为只有标识的类型（用缺省维度服务）。 */
	public static FlexType getFlexType(String flexTypeId) {
		FlexType type = flexTypeId == null ? null : FLEX_TYPES.get(flexTypeId);
		// An unregistered or null id gets a new FlexType with no service name on each call.
		// Nothing is cached.
		return type != null ? type : new FlexType(flexTypeId, null);
	}

	public static boolean isOutLog() {
		// Read on every call. Only 'true', in any case, turns logging on.
		return Boolean.parseBoolean(System.getProperty("kd.bos.flex.outlog", "false"));
	}
}
