// Stand-in for the entity metadata repository: entity types and their operations registered by the host, held in memory.
package kd.bos.entity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, List<Map<String, Object>>> OPERATES = new ConcurrentHashMap<>();

	private static String key(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}

	/** Registers (or replaces) an entity type under its name. */
	public static void registerDataEntityType(MainEntityType type) {
		TYPES.put(key(type.getName()), type);
	}

	/** Adds an operation (its type, e.g. "save", and key) to an entity. */
	public static void registerOperate(String entityId, String operateType, String operateKey) {
		Map<String, Object> op = new LinkedHashMap<>();
		op.put("type", operateType);
		op.put("key", operateKey);
		OPERATES.computeIfAbsent(key(entityId), k -> new ArrayList<>()).add(op);
	}

	/** The registered entity type, or null for an unknown entity. */
	public static MainEntityType getDataEntityType(String entityName) {
		return entityName == null ? null : TYPES.get(key(entityName));
	}

	/**
	 * A projection of the registered type holding only the named properties (a dotted name keeps
	 * its first segment, e.g. "country.id" keeps "country") and the primary key. It is of the same
	 * class and carries the same settings; its property objects are the registered type's.
	 */
	public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
		MainEntityType full = getDataEntityType(entityName);
		if (full == null) {
			throw new IllegalArgumentException("entity type not registered: " + entityName);
		}
		MainEntityType sub = copyOf(full);
		Set<String> keep = new HashSet<>();
		for (String p : properties) {
			if (p != null && !p.trim().isEmpty()) {
				keep.add(key(p.trim().split("\\.")[0]));
			}
		}
		IDataEntityProperty pk = full.getPrimaryKey();
		if (pk != null) {
			keep.add(key(pk.getName()));
		}
		for (IDataEntityProperty p : full.getProperties()) {
			if (keep.contains(key(p.getName()))) {
				sub.getProperties().add(p);
			}
		}
		return sub;
	}

	/** A new instance of the type's class with its settings (non-final fields) but no properties. */
	private static MainEntityType copyOf(MainEntityType full) {
		try {
			Constructor<? extends MainEntityType> ctor = full.getClass().getDeclaredConstructor();
			ctor.setAccessible(true);
			MainEntityType sub = ctor.newInstance();
			for (Class<?> c = full.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isFinal(m)) {
						continue;
					}
					f.setAccessible(true);
					f.set(sub, f.get(full));
				}
			}
			return sub;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot project entity type " + full.getName(), e);
		}
	}

	/** The entity's operations as maps {type, key}, in registration order. */
	public static List<Map<String, Object>> getDataEntityOperate(String entityId) {
		List<Map<String, Object>> ops = OPERATES.get(key(entityId));
		List<Map<String, Object>> result = new ArrayList<>();
		if (ops != null) {
			for (Map<String, Object> op : ops) {
				result.add(new LinkedHashMap<>(op));
			}
		}
		return result;
	}
}
