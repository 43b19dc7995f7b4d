/*
 * Unit-of-measure basedata field that also carries the name of a related materiel field, kept
 * through a plain getter and setter pair.
 */
package kd.bos.entity.property;

/**
 * 计量单位字段；关联物料字段时按物料取单位精度。
 */
public class UnitProp extends BasedataProp {

	private String materielField;

	public UnitProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	/** 关联的物料字段名，没有时为 null。 */
	public String getMaterielField() {
		return materielField;
	}

	public void setMaterielField(String materielField) {
		this.materielField = materielField;
	}
}
