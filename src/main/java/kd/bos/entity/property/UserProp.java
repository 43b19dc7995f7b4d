/*
 * Basedata field for persons; the constructor passes the name and base entity id to BasedataProp.
 */
package kd.bos.entity.property;

/**
 * 人员字段。
 */
public class UserProp extends BasedataProp {

	public UserProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
