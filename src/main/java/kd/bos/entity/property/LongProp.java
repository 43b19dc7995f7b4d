/*
 * Primary-key field whose values are Long.
 */
package kd.bos.entity.property;

/**
 * 长整数主键字段。
 */
public class LongProp extends PKFieldProp {

	public LongProp(String name) {
		super(name, Long.class);
	}
}
