/*
 * Fills a column map, in place, with filter metadata from a FilterField. The compare types are the
 * field's own plus any extras registered under its field name, passed through
 * EntityTypeUtil.setCompareTypes, and minus the excluded ids. Each remaining type is written as an
 * id, name, multi and needInput map. The method also records the filter control type, whether the
 * field's latest parent is a basedata field, and an entity id when one can be found.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IBasedataField;

/**
 * 列表/表格列的过滤比较符：把字段可用的比较符等写入列的元数据。
 */
public final class ListColumnCompareHelper {

	private ListColumnCompareHelper() {
	}

	/**
	 * 写入列的 compareTypes、filterType、isBaseData、filterItems（及给出的 comboItems、entityId）；
	 * filterField 为 null 时列不可过滤。
	 */
	public static void setColumnCompareOperators(FilterField filterField, Map<String, Object> column,
			Map<String, List<CompareType>> fieldCompareTypeMap, List<String> excludeCompareTypes, String type,
			List<Map<String, Object>> comboItems, String entityId, List<Object> filterItems, boolean fieldCompare) {
		List<Map<String, Object>> compareTypeMetas = new ArrayList<>();
		// Written first, so even an unfilterable column gets the key; it is an empty list when
		// none is given.
		column.put("filterItems", filterItems == null ? new ArrayList<>() : filterItems);
		if (filterField == null) {
			// An unfilterable column still gets empty compareTypes and isBaseData false, but no
			// filterType or entityId.
			column.put("filter", false);
			column.put("compareTypes", compareTypeMetas);
			column.put("isBaseData", false);
			return;
		}
		// Built as a new list, so the additions below never go into the list returned by
		// getCompareTypes.
		List<CompareType> compareTypes = new ArrayList<>(filterField.getCompareTypes());
		if (fieldCompareTypeMap != null && fieldCompareTypeMap.get(filterField.getFieldName()) != null) {
			compareTypes.addAll(fieldCompareTypeMap.get(filterField.getFieldName()));
		}
		EntityTypeUtil.setCompareTypes(compareTypes, fieldCompare);
		for (CompareType compareType : compareTypes) {
			// Exclusion compares ids, so any compare type whose id is listed is left out of the
			// column.
			if (excludeCompareTypes != null && excludeCompareTypes.contains(compareType.getId())) {
				continue;
			}
			Map<String, Object> meta = new HashMap<>(8);
			meta.put("id", compareType.getId());
			meta.put("name", compareType.getName());
			meta.put("multi", compareType.isMulti());
			meta.put("needInput", compareType.isNeedInput());
			compareTypeMetas.add(meta);
		}
		column.put("compareTypes", compareTypeMetas);
		// An explicit type overrides the field's own filter control type.
		column.put("filterType", type == null ? filterField.getFilterControlType() : type);
		boolean isBaseData = filterField.getLatestParent() instanceof IBasedataField;
		column.put("isBaseData", isBaseData);
		if (comboItems != null) {
			column.put("comboItems", comboItems);
		}
		// An explicit entityId wins; otherwise a complex parent property supplies its complex
		// type's name, and with neither the key is not set.
		if (entityId != null) {
			column.put("entityId", entityId);
		} else if (filterField.getLatestParent() instanceof DynamicComplexProperty
				&& ((DynamicComplexProperty) filterField.getLatestParent()).getComplexType() != null) {
			column.put("entityId", ((DynamicComplexProperty) filterField.getLatestParent()).getComplexType().getName());
		}
	}
}
