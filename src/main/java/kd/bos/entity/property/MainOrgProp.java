/*
 * Organisation field for the main organisation; inherits everything from OrgProp.
 */
package kd.bos.entity.property;

/**
 * 主组织字段。
 */
public class MainOrgProp extends OrgProp {

	public MainOrgProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
