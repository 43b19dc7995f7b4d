/*
 * Holds one entity's values in a map keyed by lower-cased property name. The DynamicObjectType
 * decides which names exist, and property objects read and write through hasStoredValue,
 * getStoredValue and storeValue. Name-based get and set throw IllegalArgumentException for unknown
 * names, except for get's path forms. Typed getters convert through a BigDecimal helper in which
 * null counts as 0. Each store converts numbers to the property type and sets that property's
 * ordinal bit in lastDirty.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态实体：按 {@link DynamicObjectType} 的属性存取值。
 */
public class DynamicObject {

	private final DynamicObjectType dataEntityType;
	/**
	 * Keys are lower-cased with Locale.ENGLISH, so Qty and qty share one slot, matching the
	 * case-insensitive property lookup.
	 */
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState dataEntityState = new DataEntityState();
	private final BitSet lastDirty = new BitSet();
	/**
	 * Set by DynamicObjectCollection when the row is added to an entry whose parent is a
	 * DynamicObject.
	 */
	private Object parent;

	public DynamicObject(DynamicObjectType dataEntityType) {
		if (dataEntityType == null) {
			throw new IllegalArgumentException("dataEntityType is null");
		}
		this.dataEntityType = dataEntityType;
	}

	public DynamicObjectType getDataEntityType() {
		return dataEntityType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dataEntityType;
	}

	/** 上级实体（分录行的上级为单据或上级分录行）；顶层为 null。 */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	/** 上次保存以来改过值的属性（按属性序号），位 0 也用于标记整单已变。 */
	public BitSet getLastDirty() {
		return lastDirty;
	}

	public boolean containsProperty(String name) {
		return dataEntityType.getProperties().containsKey(name);
	}

	/**
	 * 属性值。名称不是本类型的属性时：含 "." 按路径取引用实体的属性（如 country.name，引用为空时为 null）；
	 * "&lt;ref&gt;_id" 取引用属性 ref 的实体主键。
	 */
	public Object get(String name) {
		// Example: on an entry row, material.number has no property of its own, so material is
		// read and then number on that row. A null or non-entity reference yields null, and longer
		// paths recurse one segment at a time.
		int dot = name == null ? -1 : name.indexOf('.');
		if (dot > 0 && !containsProperty(name) && containsProperty(name.substring(0, dot))) {
			Object ref = get(name.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
		}
		// Example: material_id with no such property returns the referenced row's key, such as
		// 1001, or the raw value if material holds a plain id. An exact property name wins over
		// both forms.
		if (name != null && name.endsWith("_id") && !containsProperty(name)
				&& containsProperty(name.substring(0, name.length() - 3))) {
			Object ref = get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		return property(name).getValue(this);
	}

	public Object get(IDataEntityProperty property) {
		return property.getValue(this);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		property.setValue(this, value);
	}

	/** 文本值；多语言值取当前语言的文本，其他值取 toString()。 */
	public String getString(String name) {
		Object v = get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			// A referenced entity counts as its primary key, so a basedata column gives its id; a
			// null key gives 0.
			return toBigDecimal(((DynamicObject) v).getPkValue()).longValue();
		}
		// null and blank give 0, Boolean gives 1 or 0, and non-numeric text throws
		// NumberFormatException.
		return toBigDecimal(v).longValue();
	}

	public int getInt(String name) {
		Object v = get(name);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		return toBigDecimal(v).intValue();
	}

	/** 数值；空值为 0。 */
	public BigDecimal getBigDecimal(String name) {
		return toBigDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Numbers are truncated to int first, so 0.5 is false.
			return ((Number) v).intValue() != 0;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		return false;
	}

	/** 多语言值；文本值按当前语言包装。 */
	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v == null || v instanceof LocaleString) {
			return (LocaleString) v;
		}
		return new LocaleString(v.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** 主键值；类型没有主键时为 null。 */
	public Object getPkValue() {
		DynamicProperty pk = dataEntityType.getPrimaryKey();
		return pk == null ? null : pk.getValue(this);
	}

	// ---- 值存储，供属性对象使用 ----

	public boolean hasStoredValue(IDataEntityProperty property) {
		return values.containsKey(key(property));
	}

	public Object getStoredValue(IDataEntityProperty property) {
		return values.get(key(property));
	}

	/** 保存属性值并记入 lastDirty；数值按属性类型转换。 */
	public void storeValue(IDataEntityProperty property, Object value) {
		// Example: " 3.50 " stored into a Long property becomes 3, and into a BigDecimal property
		// becomes 3.50. Empty text, text that does not parse, and values of other types are stored
		// unchanged.
		values.put(key(property), convert(property.getPropertyType(), value));
		// A negative ordinal sets no dirty bit.
		if (property.getOrdinal() >= 0) {
			lastDirty.set(property.getOrdinal());
		}
	}

	private static String key(IDataEntityProperty property) {
		return property.getName() == null ? null : property.getName().toLowerCase(Locale.ENGLISH);
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = dataEntityType.getProperties().get(name);
		if (p == null) {
			throw new IllegalArgumentException(
					"property \"" + name + "\" does not exist in entity type " + dataEntityType.getName());
		}
		return p;
	}

	private static Object convert(Class<?> type, Object value) {
		if (type == null || value == null || type.isInstance(value)) {
			return value;
		}
		if (value instanceof Number || value instanceof String) {
			String s = value.toString().trim();
			if (s.isEmpty()) {
				return value;
			}
			try {
				if (type == Long.class || type == long.class) {
					return new BigDecimal(s).longValue();
				}
				if (type == Integer.class || type == int.class) {
					return new BigDecimal(s).intValue();
				}
				if (type == BigDecimal.class) {
					return new BigDecimal(s);
				}
			} catch (NumberFormatException e) {
				return value;
			}
		}
		return value;
	}

	private static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	@Override
	public String toString() {
		// For example bd_material[1001].
		return dataEntityType.getName() + "[" + getPkValue() + "]";
	}
}
