/*
 * Text field retyped to LocaleString after the TextProp constructor runs, so FieldProp returns its
 * text form for display.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 多语言文本字段，值为 {@link LocaleString}。
 */
public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp(String name) {
		super(name);
		setPropertyType(LocaleString.class);
	}
}
