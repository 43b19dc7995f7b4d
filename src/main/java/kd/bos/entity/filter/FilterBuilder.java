/*
 * Turns saved scheme rows, each a map from key to a list of values, into FilterRow objects on a
 * FilterObject. Each row's field is taken from the fields already registered on the filter object,
 * or else created from the entity type and registered. Its operator is then resolved from custom
 * per-field operators before the field's own list. Rows on a reference field that carry Id values
 * and an =, <>, IN or NOT IN operator are rewritten to filter on the reference's primary key. The
 * custom operator map only takes effect if set before setSchemeSetting runs.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * 把方案行（FieldName、Compare、Value、Left、Right、Logic、Id）转成过滤对象的过滤行。
 */
public class FilterBuilder {

	private MainEntityType dataType;
	private FilterObject filterObject;
	/**
	 * Stays null unless setFieldCompareTypeMap is called, and getCompareType then uses only the
	 * field's own operators.
	 */
	private Map<String, List<CompareType>> fieldCompareTypeMap;

	public FilterBuilder(MainEntityType dataType, FilterObject filterObject) {
		this.dataType = dataType;
		this.filterObject = filterObject;
	}

	/** 各字段的自定义比较符（键为字段名，或去掉最后一段的字段名）。 */
	public void setFieldCompareTypeMap(Map<String, List<CompareType>> fieldCompareTypeMap) {
		this.fieldCompareTypeMap = fieldCompareTypeMap;
	}

	/**
	 * 由方案行生成过滤行。带 Id 且比较符为 =、&lt;&gt;、IN、Not IN 的行按主键字段过滤（值为 Id）。
	 * 字段先在过滤对象的字段中找，再在实体上找；找不到的字段忽略。
	 *
	 * @param schemeRows 方案行
	 * @param clearRows  为 true 时先清除过滤对象已有的行
	 */
	public void setSchemeSetting(List<Map<String, List<Object>>> schemeRows, boolean clearRows) {
		// Clearing comes before the null check, so clearRows with null schemeRows still empties
		// the existing rows.
		if (clearRows) {
			filterObject.getFilterRows().clear();
		}
		if (schemeRows == null) {
			return;
		}
		for (Map<String, List<Object>> row : schemeRows) {
			String fieldName = first(row, "FieldName");
			String compareTypeId = first(row, "Compare");
			// Rows without a field name or an operator id are skipped without error.
			if (fieldName == null || compareTypeId == null) {
				continue;
			}
			FilterField filterField = filterObject.getAllFilterFields().get(fieldName);
			if (filterField == null) {
				filterField = getFilterField(dataType, fieldName);
				if (filterField == null) {
					continue;
				}
				// Registering the created field lets later rows with the same name reuse it
				// through getAllFilterFields.
				filterObject.addField(filterField);
			}
			// preName drops the last path segment, so "material.name" gives "material"; a name
			// without a dot is used whole.
			String preName = fieldName.lastIndexOf('.') > -1 ? fieldName.substring(0, fieldName.lastIndexOf('.'))
					: fieldName;
			// Throws KDBizException for an operator id the field does not know, ending the call
			// with earlier rows already added.
			CompareType compareType = getCompareType(preName, filterField, compareTypeId, fieldCompareTypeMap);
			List<String> values = FilterUtil.getValidValues(row.get("Value"));
			List<String> ids = FilterUtil.getValidValues(row.get("Id"));
			// Example: field "material.name", Compare "30" (IN) and Id ["1001", "1002"] become a
			// row on "material.id" with those ids as values; with LIKE the text values stay on
			// "material.name".
			if (!ids.isEmpty() && isIdOperate(compareType.getOperate())) {
				FilterField idField = filterField.convertToId();
				// A field without a reference gets null from convertToId and keeps its own field
				// and values.
				if (idField != null) {
					filterField = idField;
					values = ids;
				}
			}
			// A missing Logic or "0" gives AND; any other value gives OR.
			String logic = first(row, "Logic");
			filterObject.getFilterRows().add(new FilterRow(filterField, compareType, values, first(row, "Left"),
					first(row, "Right"), logic == null || "0".equals(logic) ? LogicOperate.AND : LogicOperate.OR));
		}
	}

	private static boolean isIdOperate(String operate) {
		return "=".equals(operate) || "<>".equals(operate) || "IN".equals(operate) || "Not IN".equals(operate);
	}

	/**
	 * Returns the first element as text, or null when the key is absent, the list is empty or its
	 * first element is null; further elements are ignored.
	 */
	private static String first(Map<String, List<Object>> row, String key) {
		List<Object> list = row.get(key);
		if (list == null || list.isEmpty() || list.get(0) == null) {
			return null;
		}
		return list.get(0).toString();
	}

	/**
	 * 字段的比较符：先找自定义比较符（按字段名，再按 preName），再找字段自身的比较符。
	 *
	 * @throws KDBizException 比较符不存在
	 */
	public static CompareType getCompareType(String preName, FilterField filterField, String compareTypeId,
			Map<String, List<CompareType>> fieldCompareTypeMap) {
		// Operators under the full field name are listed before those under preName, so the full
		// name wins when both hold the same id.
		if (fieldCompareTypeMap != null) {
			List<CompareType> custom = new ArrayList<>();
			if (fieldCompareTypeMap.get(filterField.getFieldName()) != null) {
				custom.addAll(fieldCompareTypeMap.get(filterField.getFieldName()));
			}
			if (preName != null && fieldCompareTypeMap.get(preName) != null) {
				custom.addAll(fieldCompareTypeMap.get(preName));
			}
			for (CompareType compareType : custom) {
				if (compareType != null && compareTypeId.equals(compareType.getId())) {
					return compareType;
				}
			}
		}
		// Also reached when the map holds no matching id, so the field's own operators are the
		// fallback.
		CompareType compareType = filterField.getCompareType(compareTypeId);
		if (compareType == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("字段%1$s比较符%2$s不存在",
					"FilterBuilder_0", "bos-entity-core"), filterField.getFieldName(), compareTypeId));
		}
		return compareType;
	}

	/**
	 * Gives null when any part of the path does not resolve, as FilterField.create does.
	 */
	public static FilterField getFilterField(MainEntityType dataType, String fieldName) {
		return FilterField.create(dataType, fieldName);
	}
}
