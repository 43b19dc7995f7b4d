/*
 * Exposes one property of a Java-class entity type through reflection: reads invoke the getter
 * Method, writes invoke the setter, and getValue simply delegates to getValueFast. Instances are
 * built only from inside this package, carrying the owning type, declared class, a complex flag
 * and an ordinal. Reflection failures become unchecked exceptions: an access failure becomes
 * IllegalStateException, and an exception thrown inside the accessor is unwrapped by rethrow.
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Java 类实体类型的属性：经 getter/setter 读写。
 */
public class SimpleProperty implements IDataEntityProperty {

	private final DataEntityType parent;
	private final String name;
	private final Class<?> propertyType;
	private final Method getter;
	/**
	 * May be null, which makes the property read-only; setValue checks this before any reflective
	 * call.
	 */
	private final Method setter;
	private final boolean complex;
	private final int ordinal;

	SimpleProperty(DataEntityType parent, String name, Class<?> propertyType, Method getter, Method setter,
			boolean complex, int ordinal) {
		this.parent = parent;
		this.name = name;
		this.propertyType = propertyType;
		this.getter = getter;
		this.setter = setter;
		this.complex = complex;
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		// Built from the property name on every call; no separate display text is stored.
		return new LocaleString(name);
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public DataEntityType getParent() {
		return parent;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	/** 是否标为复杂（对象）属性。 */
	public boolean isComplex() {
		return complex;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return getValueFast(dataEntity);
	}


	@Override
	public Object getValueFast(Object dataEntity) {
		try {
			return getter.invoke(dataEntity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	/** 只读属性不可写。 */
	@Override
	public void setValue(Object dataEntity, Object value) {
		if (setter == null) {
			throw new UnsupportedOperationException("property " + name + " is read-only");
		}
		try {
			setter.invoke(dataEntity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	/**
	 * A RuntimeException cause is returned unchanged, an Error cause is thrown from here, and a
	 * checked cause is wrapped in IllegalStateException. Returning instead of throwing lets
	 * callers write "throw rethrow(e)", which satisfies the compiler's check that every path ends.
	 */
	private static RuntimeException rethrow(InvocationTargetException e) {
		Throwable t = e.getCause();
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new IllegalStateException(t);
	}
}
