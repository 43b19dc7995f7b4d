/*
 * Builds value-based keys for caching resolved flex dimension values. create turns a dimension map
 * into parallel name and value lists sorted by name. equals and hashCode compare the two property
 * names, the flex type name, the text of the basedata key and those lists. Keys built from the
 * same inputs are equal whatever the map's order, so they work as HashMap keys.
 */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * 一组弹性域维度值的缓存键：字段、弹性域类型、依附的基础资料主键和维度值都相同的键相等。
 * 维度按名称排序，值为空的维度不计入。
 */
public class FlexValueCacheKey {
	private final String basedataPropName;
	private final String flexPropName;
	private final FlexEntityType flexType;
	/**
	 * Compared through String.valueOf, so Long 1 and String "1" match.
	 */
	private final Object basePk;
	private final List<String> flexItems;
	private final List<String> flexItemValues;

	private FlexValueCacheKey(String basedataPropName, String flexPropName, FlexEntityType flexType, Object basePk,
			List<String> flexItems, List<String> flexItemValues) {
		this.basedataPropName = basedataPropName;
		this.flexPropName = flexPropName;
		this.flexType = flexType;
		this.basePk = basePk;
		this.flexItems = flexItems;
		this.flexItemValues = flexItemValues;
	}

	/**
	 * @param flexValue 维度名 -> 维度值；基础资料维度的值形如“number:=A01”
	 */
	public static FlexValueCacheKey create(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType,
			Map<String, Object> flexValue, Object basePk) {
		List<String> items = new ArrayList<>();
		List<String> values = new ArrayList<>();
		if (flexValue != null) {
			// The TreeMap sorts by dimension name, so input order does not matter. For example,
			// {b:2, a:1, c:null} gives items [a,b] and values [1,2].
			for (Map.Entry<String, Object> entry : new TreeMap<>(flexValue).entrySet()) {
				if (entry.getValue() != null) {
					items.add(entry.getKey());
					// Values are kept as toString text, so Integer 1 and String "1" give equal
					// keys.
					values.add(entry.getValue().toString());
				}
			}
		}
		// Only the property names are kept, so two property objects with the same name give equal
		// keys.
		return new FlexValueCacheKey(basedataProp == null ? null : basedataProp.getName(),
				flexProp == null ? null : flexProp.getName(), flexEntityType, basePk, items, values);
	}

	/** 维度名，与 {@link #getFlexItemValues()} 按下标对应 */
	public List<String> getFlexItems() {
		return this.flexItems;
	}

	public List<String> getFlexItemValues() {
		return this.flexItemValues;
	}

	public FlexEntityType getflexType() {
		return this.flexType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FlexValueCacheKey)) {
			return false;
		}
		FlexValueCacheKey that = (FlexValueCacheKey) o;
		// Flex types are compared by name rather than identity, so distinct instances of one type
		// match.
		return Objects.equals(this.basedataPropName, that.basedataPropName)
				&& Objects.equals(this.flexPropName, that.flexPropName)
				&& Objects.equals(typeName(this.flexType), typeName(that.flexType))
				&& Objects.equals(String.valueOf(this.basePk), String.valueOf(that.basePk))
				&& this.flexItems.equals(that.flexItems)
				&& this.flexItemValues.equals(that.flexItemValues);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the normalized fields that equals compares, which keeps the two
		// consistent.
		return Objects.hash(this.basedataPropName, this.flexPropName, typeName(this.flexType), String.valueOf(this.basePk),
				this.flexItems, this.flexItemValues);
	}

	/**
	 * Null-tolerant name lookup shared by equals and hashCode.
	 */
	private static String typeName(FlexEntityType type) {
		return type == null ? null : type.getName();
	}
}
