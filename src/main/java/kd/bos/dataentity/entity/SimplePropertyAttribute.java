/*
 * Runtime annotation naming a getter or field for serialization, optionally under another name.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记参与序列化的简单属性；name 为序列化名，缺省取属性名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface SimplePropertyAttribute {
	// When left empty, DataEntityType uses the bean property name.
	String name() default "";
}
