/*
 * Main entity type for basic data that records which property names serve as number, name, forbid
 * status, master reference and flex field, along with a list of controller plugins. All of these
 * are plain names set by callers; nothing here checks that a named property exists on the type.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

/**
 * 基础资料的主实体类型：编码、名称、禁用状态字段，主资料引用与弹性域属性。
 */
public class BasedataEntityType extends MainEntityType {

	private String nameProperty;
	private String numberProperty;
	private String searchNumberKey;
	private String forbidStatus;
	private String masteridPropName;
	/**
	 * Plain int, so it reads 0 until set.
	 */
	private int masteridType;
	private String flexProperty;
	/**
	 * Starts as an empty list, but the setter may replace it with null or with the caller's own
	 * list, which the getter then returns as is.
	 */
	private List<Plugin> basedataControllersProp = new ArrayList<>();

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	/** 名称字段名。 */
	public String getNameProperty() {
		return nameProperty;
	}

	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	/** 编码字段名。 */
	public String getNumberProperty() {
		return numberProperty;
	}

	public void setNumberProperty(String numberProperty) {
		this.numberProperty = numberProperty;
	}

	/** 按编码查找时用的属性路径；未设置时为编码字段。 */
	public String getSearchNumberKey() {
		// A null or empty search key falls back to numberProperty: with searchNumberKey "" and
		// numberProperty "number" the result is "number", and it is null if both are unset.
		return searchNumberKey == null || searchNumberKey.isEmpty() ? numberProperty : searchNumberKey;
	}

	public void setSearchNumberKey(String searchNumberKey) {
		this.searchNumberKey = searchNumberKey;
	}

	/** 禁用状态字段名（值 "0" 为禁用）。 */
	public String getForbidStatus() {
		return forbidStatus;
	}

	public void setForbidStatus(String forbidStatus) {
		this.forbidStatus = forbidStatus;
	}

	/** 主资料引用字段名。 */
	public String getMasteridPropName() {
		return masteridPropName;
	}

	public void setMasteridPropName(String masteridPropName) {
		this.masteridPropName = masteridPropName;
	}

	/** 主资料方式：2 表示数据存在主资料表，经 {@link #getMasteridPropName()} 引用。 */
	public int getMasteridType() {
		return masteridType;
	}

	public void setMasteridType(int masteridType) {
		this.masteridType = masteridType;
	}

	/** 弹性域属性字段名。 */
	public String getFlexProperty() {
		return flexProperty;
	}

	public void setFlexProperty(String flexProperty) {
		this.flexProperty = flexProperty;
	}

	/** 基础资料控制插件。 */
	public List<Plugin> getBasedataControllersProp() {
		return basedataControllersProp;
	}

	public void setBasedataControllersProp(List<Plugin> basedataControllersProp) {
		this.basedataControllersProp = basedataControllersProp;
	}
}
