/*
 * Builds a reference type from a main entity by copying its names, settings and property objects
 * into a new type of the same name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 被引用实体（主资料、源单）的类型：与原实体同名、同表，持有原实体的属性对象。
 */
public class RefEntityType extends BasedataEntityType {

	public RefEntityType() {
	}

	public RefEntityType(String name) {
		super(name);
	}

	/**
	 * 由实体类型得到引用类型；属性对象与原实体共用（不改变它们的父类型）。
	 */
	public static RefEntityType of(MainEntityType source) {
		// A reference type is returned as is, so calling of on the result gives back the same
		// object.
		if (source instanceof RefEntityType) {
			return (RefEntityType) source;
		}
		RefEntityType ref = new RefEntityType(source.getName());
		ref.setAlias(source.getAlias());
		ref.setDBRouteKey(source.getDBRouteKey());
		ref.setDisplayName(source.getDisplayName());
		ref.setMainOrg(source.getMainOrg());
		ref.setBillNo(source.getBillNo());
		// The permission setting object is assigned, not copied, so both types hold the same
		// instance.
		ref.setPermissionControlType(source.getPermissionControlType());
		// Basedata-only settings are copied only when the source is a basedata type.
		if (source instanceof BasedataEntityType) {
			BasedataEntityType bd = (BasedataEntityType) source;
			ref.setNameProperty(bd.getNameProperty());
			ref.setNumberProperty(bd.getNumberProperty());
			ref.setSearchNumberKey(bd.getSearchNumberKey());
			ref.setForbidStatus(bd.getForbidStatus());
			ref.setMasteridPropName(bd.getMasteridPropName());
			ref.setMasteridType(bd.getMasteridType());
			ref.setFlexProperty(bd.getFlexProperty());
			ref.setBasedataControllersProp(bd.getBasedataControllersProp());
		}
		// Properties are added in source order.
		for (IDataEntityProperty p : source.getProperties()) {
			ref.getProperties().add(p);
		}
		return ref;
	}
}
