/*
 * Builds display text for flex data and caches it inside each formatter instance.
 * preLoadFlexValueToCache walks the rows before binding and calls getDisplayValue for every flex
 * value, so later calls on the same formatter hit the cache. format joins the property values, and
 * getName turns a basedata value into its name.
 */
package kd.bos.form.field.format;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.FlexProp;

/**
 * 弹性域值的显示文本：各维度的值（基础资料维度取名称）以“;”连接。
 * 单据体绑定前可把一批数据的显示文本预先算好，按弹性域字段和弹性域数据主键缓存。
 */
public class FlexValueFormatter {
	private static final String SEPARATOR = ";";

	/**
	 * The outer key is the flex field name and the inner key is the flex data pk; only flex data
	 * that has a pk is stored.
	 */
	private final Map<String, Map<Object, String>> displayCache = new HashMap<>();

	/** 预先计算这些行中各弹性域字段的显示文本 */
	public void preLoadFlexValueToCache(List<FlexProp> flexProps, DynamicObjectCollection dataEntities) {
		for (FlexProp flexProp : flexProps) {
			String name = flexProp.getName();
			for (DynamicObject row : dataEntities) {
				// Rows whose type lacks the field are skipped, so a collection with mixed row
				// types does not reach row.get for a missing property.
				if (row == null || !row.getDataEntityType().getProperties().containsKey(name)) {
					continue;
				}
				Object value = row.get(name);
				if (value instanceof DynamicObject) {
					getDisplayValue(name, (DynamicObject) value);
				}
			}
		}
	}

	/** 弹性域数据的显示文本，有主键的结果按字段缓存 */
	public String getDisplayValue(String flexFieldKey, DynamicObject flexData) {
		Object pk = flexData.getPkValue();
		// Without a pk there is no cache key, so the text is rebuilt on every call.
		if (pk == null) {
			return format(flexData);
		}
		return this.displayCache.computeIfAbsent(flexFieldKey, k -> new HashMap<>()).computeIfAbsent(pk, k -> format(flexData));
	}

	private static String format(DynamicObject flexData) {
		StringBuilder sb = new StringBuilder();
		for (IDataEntityProperty prop : flexData.getDataEntityType().getProperties()) {
			String name = prop.getName();
			// Key properties are left out. With properties id, dept (basedata named "Sales"),
			// dept_id, project "" and note "X", the text is "Sales;X".
			if ("id".equals(name) || name.endsWith("_id")) {
				continue;
			}
			Object value = prop.getValue(flexData);
			if (value instanceof DynamicObject) {
				value = getName((DynamicObject) value);
			}
			// Null and empty values are dropped before the separator is added, so the text never
			// has doubled or leading separators.
			if (value == null || value.toString().isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	private static Object getName(DynamicObject basedata) {
		DynamicObjectType type = basedata.getDynamicObjectType();
		if (type instanceof BasedataEntityType) {
			String nameKey = ((BasedataEntityType) type).getNameProperty();
			// If the type is not basedata or its name property is missing, the pk is shown
			// instead.
			if (nameKey != null && type.getProperties().containsKey(nameKey)) {
				return basedata.get(nameKey);
			}
		}
		return basedata.getPkValue();
	}
}
