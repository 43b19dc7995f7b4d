/*
 * Holds the state shared by the property conversions of one API import: the model, the main
 * organization, and caches for resolved basedata keys, loaded basedata objects and the main
 * organization's superior organizations.
 */
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 接口导入时属性值转换的上下文：主组织、数据模型，以及一次导入中共用的缓存
 */
public class ApiPropConvertContext {
	private final IDataModel model;
	private final Long mainOrgId;
	/** 已解析的基础资料主键 */
	private final Map<BasedataItem, Object> basePKs = new HashMap<>();
	/** 已加载的基础资料：实体标识 -> 主键 -> 数据 */
	private final Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>();
	/**
	 * Marks that the lookup has happened, so a stored empty result is not fetched again.
	 */
	private boolean cacheMainOrgSuperiorOrgs;
	/**
	 * Empty until a lookup stores a result.
	 */
	private Optional<List<Long>> mainOrgSuperiorOrgs = Optional.empty();

	public ApiPropConvertContext(IDataModel model, Long mainOrgId) {
		this.model = model;
		this.mainOrgId = mainOrgId;
	}

	public IDataModel getModel() {
		return this.model;
	}

	public Long getMainOrgId() {
		return this.mainOrgId;
	}

	/**
	 * Returns the live map, so entries put by one conversion are seen by later ones in this
	 * context.
	 */
	public Map<BasedataItem, Object> getBasePKs() {
		return this.basePKs;
	}

	public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
		return this.baseObjs;
	}

	/** 主组织的上级组织是否已取过 */
	public boolean isCacheMainOrgSuperiorOrgs() {
		return this.cacheMainOrgSuperiorOrgs;
	}

	public void setCacheMainOrgSuperiorOrgs(boolean cacheMainOrgSuperiorOrgs) {
		this.cacheMainOrgSuperiorOrgs = cacheMainOrgSuperiorOrgs;
	}

	public Optional<List<Long>> getMainOrgSuperiorOrgs() {
		return this.mainOrgSuperiorOrgs;
	}

	public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
		// A null argument is stored as an empty Optional, so the getter never returns null.
		this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs == null ? Optional.<List<Long>>empty() : mainOrgSuperiorOrgs;
	}
}
