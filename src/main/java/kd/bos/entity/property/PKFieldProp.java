/*
 * Field marked as primary key on construction, filtered with the number control whatever its value
 * type.
 */
package kd.bos.entity.property;

/**
 * 主键字段。
 */
public class PKFieldProp extends FieldProp {

	public PKFieldProp(String name, Class<?> propertyType) {
		super(name, propertyType);
		setPrimaryKey(true);
	}

	@Override
	public String getFilterControlType() {
		return "number";
	}
}
