/*
 * Text field holding the entity id chosen for an ItemClassProp, filtered with the combo control.
 */
package kd.bos.entity.property;

/**
 * 多类别基础资料的类型字段，值为所选基础资料的实体标识。
 */
public class ItemClassTypeProp extends FieldProp {

	public ItemClassTypeProp(String name) {
		super(name, String.class);
	}

	@Override
	public String getFilterControlType() {
		return "combo";
	}
}
