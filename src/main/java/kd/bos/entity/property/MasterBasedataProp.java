/*
 * Basedata reference that swaps a main entity type for its RefEntityType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;

/**
 * 主资料引用字段：基础资料数据放在主资料表时指向主资料。
 */
public class MasterBasedataProp extends BasedataProp {

	public MasterBasedataProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	/** 主资料的引用类型（{@link RefEntityType}）。 */
	@Override
	public DynamicObjectType getComplexType() {
		DynamicObjectType type = super.getComplexType();
		// A main type is wrapped once and stored, so later calls find a RefEntityType and skip the
		// wrap. Types that are already RefEntityType, or are not main types, pass through
		// unchanged.
		if (type instanceof MainEntityType && !(type instanceof RefEntityType)) {
			type = RefEntityType.of((MainEntityType) type);
			setComplexType(type);
		}
		return type;
	}
}
