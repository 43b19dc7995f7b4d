/*
 * Text-valued status field whose filter uses the combo control type.
 */
package kd.bos.entity.property;

/**
 * 状态字段（单据状态、启用状态），值为状态代码文本。
 */
public class BillStatusProp extends FieldProp {

	public BillStatusProp(String name) {
		super(name, String.class);
	}

	@Override
	public String getFilterControlType() {
		return "combo";
	}
}
