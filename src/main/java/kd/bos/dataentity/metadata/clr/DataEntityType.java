/*
 * Builds a type from a Java class by bean introspection, stopping at Object. Each readable bean
 * property becomes a SimpleProperty whose ordinal is its position. If any getter, or a getter it
 * overrides, carries SimplePropertyAttribute or ComplexPropertyAttribute, only those getters
 * count. The type's name is the class's simple name, its key is the property named id, and new
 * instances need a no-arg constructor.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 由 Java 类描述的实体类型：属性为类中标了 {@link SimplePropertyAttribute} 或
 * {@link ComplexPropertyAttribute} 的 getter；类中没有这类标注时取全部可读的 bean 属性。
 */
public class DataEntityType implements IDataEntityType {

	private final Class<?> javaType;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DataEntityType(Class<?> javaType) {
		this.javaType = javaType;
		BeanInfo info;
		try {
			info = Introspector.getBeanInfo(javaType, Object.class);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException("cannot describe " + javaType.getName(), e);
		}
		List<PropertyDescriptor> annotated = new ArrayList<>();
		List<PropertyDescriptor> readable = new ArrayList<>();
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			Method getter = pd.getReadMethod();
			// Write-only bean properties are skipped entirely.
			if (getter == null) {
				continue;
			}
			readable.add(pd);
			if (annotation(getter, SimplePropertyAttribute.class) != null
					|| annotation(getter, ComplexPropertyAttribute.class) != null) {
				annotated.add(pd);
			}
		}
		// Annotated getters take precedence; with none, every readable property is used.
		for (PropertyDescriptor pd : annotated.isEmpty() ? readable : annotated) {
			SimplePropertyAttribute simple = annotation(pd.getReadMethod(), SimplePropertyAttribute.class);
			String name = simple != null && !simple.name().isEmpty() ? simple.name() : pd.getName();
			boolean complex = annotation(pd.getReadMethod(), ComplexPropertyAttribute.class) != null;
			// Ordinal is the collection size before the add, so properties are numbered 0, 1, 2 in
			// the order they are added.
			properties.add(new SimpleProperty(this, name, pd.getPropertyType(), pd.getReadMethod(), pd.getWriteMethod(),
					complex, properties.size()));
		}
	}

	/** 方法或它在父类、接口中被覆盖的方法上的标注。 */
	static <A extends java.lang.annotation.Annotation> A annotation(Method method, Class<A> annotationType) {
		A found = method.getAnnotation(annotationType);
		if (found != null) {
			return found;
		}
		// Searches the direct superclass and interfaces, and recursively theirs, for a method of
		// the same signature.
		Class<?> cls = method.getDeclaringClass();
		List<Class<?>> supers = new ArrayList<>();
		if (cls.getSuperclass() != null) {
			supers.add(cls.getSuperclass());
		}
		for (Class<?> itf : cls.getInterfaces()) {
			supers.add(itf);
		}
		for (Class<?> s : supers) {
			try {
				found = annotation(s.getMethod(method.getName(), method.getParameterTypes()), annotationType);
			} catch (NoSuchMethodException e) {
				found = null;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	@Override
	public String getName() {
		return javaType.getSimpleName();
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** 名为 id 的属性；没有时为 null。 */
	@Override
	public IDataEntityProperty getPrimaryKey() {
		// Matched case-insensitively through the collection, so ID also counts.
		return properties.get("id");
	}

	@Override
	public IDataEntityType getParent() {
		return null;
	}

	@Override
	public Object createInstance() {
		try {
			return javaType.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + javaType.getName(), e);
		}
	}
}
