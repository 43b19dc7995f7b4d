/*
 * Text field whose constructor registers String as the value type with FieldProp.
 */
package kd.bos.entity.property;

/**
 * 文本字段。
 */
public class TextProp extends FieldProp {

	public TextProp(String name) {
		super(name, String.class);
	}
}
