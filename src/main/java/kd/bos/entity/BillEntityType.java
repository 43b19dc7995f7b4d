/*
 * Defines the bill's main entity type, adding a lookup from the main-org field name to its
 * property.
 */
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

/**
 * 单据的主实体类型。
 */
public class BillEntityType extends MainEntityType {

	public BillEntityType() {
	}

	public BillEntityType(String name) {
		super(name);
	}

	/** 主组织属性；未设主组织或它不是主组织字段时为 null。 */
	public MainOrgProp getMainOrgProperty() {
		if (getMainOrg() == null) {
			return null;
		}
		Object prop = getProperty(getMainOrg());
		// Any property of another type gives null rather than a cast error.
		return prop instanceof MainOrgProp ? (MainOrgProp) prop : null;
	}
}
