/*
 * Loads classes by name once, caches them in a concurrent map for later calls, and builds
 * instances through the public or private no-arg constructor. Lookup failures become
 * IllegalArgumentException and construction failures become IllegalStateException.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名加载并缓存类型，按类型创建实例（无参构造）。
 */
public final class TypesContainer {

	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String className) {
		Class<?> cls = TYPES.get(className);
		if (cls == null) {
			try {
				// Uses initialize=true, so a class's static initializers run when it is first
				// loaded here.
				cls = Class.forName(className, true, classLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("type not found: " + className, e);
			}
			TYPES.put(className, cls);
		}
		return cls;
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		// The cast is unchecked; a wrong T shows up only as a ClassCastException where the caller
		// assigns the result.
		return (T) createInstance(getOrRegister(className));
	}

	public static <T> T createInstance(Class<T> cls) {
		try {
			// Needs a no-arg constructor. A missing one, an abstract class or a constructor that
			// throws all surface as IllegalStateException.
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create instance of " + cls.getName(), e);
		}
	}

	private static ClassLoader classLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		return cl != null ? cl : TypesContainer.class.getClassLoader();
	}
}
