/*
 * Keeps an organization relation setting and turns it into a map that holds only the non-blank
 * values.
 */
package kd.bos.entity.property.org;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 组织字段的组织关系：按另一组织字段（orgnumber）的值限定可选组织。
 */
public class OrgRelationItem {

	private String orgNumber;
	private String relationType;

	public OrgRelationItem(String orgNumber, String relationType) {
		this.orgNumber = orgNumber;
		this.relationType = relationType;
	}

	/** 有值的设置项：键 "orgnumber"、"relationtype"。 */
	public Map<String, Object> toValidMap() {
		// LinkedHashMap keeps "orgnumber" before "relationtype"; both blank gives an empty map,
		// e.g. (" ", null) yields {}.
		Map<String, Object> map = new LinkedHashMap<>();
		if (orgNumber != null && !orgNumber.trim().isEmpty()) {
			// The untrimmed value is stored; the trim is used only for the blank test.
			map.put("orgnumber", orgNumber);
		}
		if (relationType != null && !relationType.trim().isEmpty()) {
			map.put("relationtype", relationType);
		}
		return map;
	}
}
