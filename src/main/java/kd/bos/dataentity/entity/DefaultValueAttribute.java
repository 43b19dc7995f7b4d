/*
 * Runtime annotation holding a property's default as text, readable by reflection on getters or
 * fields.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 属性的缺省值（文本形式）；与缺省值相同的属性值无需序列化。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface DefaultValueAttribute {
	// Kept as text, so a reader must convert it to the property's type before comparing.
	String value();
}
