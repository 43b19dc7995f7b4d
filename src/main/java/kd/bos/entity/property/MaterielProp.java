/*
 * Basedata reference to material; adds no behaviour of its own.
 */
package kd.bos.entity.property;

/**
 * 物料字段。
 */
public class MaterielProp extends BasedataProp {

	public MaterielProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
