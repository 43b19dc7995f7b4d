/*
 * Keeps desensitization strategies in a process-wide concurrent map keyed by entity number,
 * property name and scene. setDesensitizeStrategy writes or removes entries, and
 * getDesensitizeStrategy finds one by walking the property's type up to its top-level type.
 * Entries exist only in memory while the class is loaded.
 */
package kd.bos.dataentity.privacy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 隐私中心：按业务实体、字段与场景配置的脱敏策略（如 PLAINTEXT 明文、CLICKVIEW 点击查看）。
 */
public final class PrivacyCenterUtils {

	private static final Map<String, String> STRATEGIES = new ConcurrentHashMap<>();

	private PrivacyCenterUtils() {
	}

	/** 配置字段在某场景下的脱敏策略；strategy 为 null 时取消配置。 */
	public static void setDesensitizeStrategy(String entityNumber, String propName, String scene, String strategy) {
		String key = key(entityNumber, propName, scene);
		if (strategy == null) {
			STRATEGIES.remove(key);
		} else {
			STRATEGIES.put(key, strategy);
		}
	}

	/**
	 * 字段在场景下的脱敏策略；字段未配置脱敏时为 null。业务实体取属性所在类型的最上层类型。
	 */
	public static String getDesensitizeStrategy(IDataEntityProperty prop, String scene, DynamicObject dataEntity) {
		if (prop == null || prop.getParent() == null) {
			return null;
		}
		IDataEntityType root = prop.getParent();
		// Climbing to the root lets a property of an entry type match a strategy configured under
		// the root entity's number.
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return STRATEGIES.get(key(root.getName(), prop.getName(), scene));
	}

	private static String key(String entityNumber, String propName, String scene) {
		// Entity "order", property "phone" and scene "list" give "order.phone#list"; a null part
		// appears as "null" in the key.
		return entityNumber + "." + propName + "#" + scene;
	}
}
