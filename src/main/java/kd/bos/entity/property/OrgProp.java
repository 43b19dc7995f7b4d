/*
 * Organisation reference that adds an org function code, custom parameters for opening the
 * organisation picker, and a list of organisation relations.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.org.OrgRelationItem;

/**
 * 组织字段：组织职能、打开 F7 时的自定义参数与组织关系。
 */
public class OrgProp extends BasedataProp {

	private String orgFunc;
	private Map<String, Object> showFormCustomParams = new HashMap<>();
	/**
	 * Unlike the parameter map, this list is stored and returned as the same object, null
	 * included, so changes through either side show in the field.
	 */
	private List<OrgRelationItem> orgRelation = new ArrayList<>();

	public OrgProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	/** 组织职能编码，如 "01"（法人）。 */
	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	/** 打开组织 F7 时带的自定义参数；返回副本，调用方写入不改变字段设置。 */
	public Map<String, Object> getShowFormCustomParams() {
		return new HashMap<>(showFormCustomParams);
	}

	public void setShowFormCustomParams(Map<String, Object> showFormCustomParams) {
		// Copies on the way in as well, and null becomes an empty map, so later changes to the
		// caller's map do not reach the field. Only the map is copied; the values inside are
		// shared.
		this.showFormCustomParams = showFormCustomParams == null ? new HashMap<>() : new HashMap<>(showFormCustomParams);
	}

	public List<OrgRelationItem> getOrgRelation() {
		return orgRelation;
	}

	public void setOrgRelation(List<OrgRelationItem> orgRelation) {
		this.orgRelation = orgRelation;
	}
}
