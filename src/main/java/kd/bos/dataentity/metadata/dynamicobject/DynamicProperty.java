/*
 * Base property of dynamic entities: it holds metadata (name, declared class, owning type,
 * ordinal, alias, flags) and reads or writes its value in the DynamicObject passed to each call. A
 * read returns the stored value when the entity has one for this property, otherwise a default
 * derived from the declared class, so an unset numeric property reads as zero rather than null.
 * The complex and collection subclasses reuse this storage and the asDynamicObject check.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态实体的属性：值保存在 {@link DynamicObject} 上，未赋值时取缺省值。
 */
public class DynamicProperty implements IDataEntityProperty {

	private String name;
	private Class<?> propertyType;
	private DynamicObjectType parent;
	/**
	 * Stays -1 until DynamicObjectType.registerProperty sets the index; DynamicCollectionProperty
	 * treats a negative value as having no dirty bit.
	 */
	private int ordinal = -1;
	private LocaleString displayName;
	private boolean primaryKey;
	private String alias;
	private boolean dbIgnore;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Package-private so that positions are assigned only during registration on the owning type.
	 */
	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	/** 字段名。 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** 不存数据库的属性。 */
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * 缺省值：数值类型为 0，布尔为 false，其他为 null。
	 */
	public Object getDefaultValue() {
		// For example, Long.class or long.class gives 0L, and String gives null; Float, Byte and
		// Character are not listed and also give null.
		Class<?> t = propertyType;
		if (t == null) {
			return null;
		}
		if (t == Long.class || t == long.class) {
			return 0L;
		}
		if (t == Integer.class || t == int.class) {
			return 0;
		}
		if (t == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		if (t == Boolean.class || t == boolean.class) {
			return Boolean.FALSE;
		}
		if (t == Double.class || t == double.class) {
			return 0d;
		}
		if (t == Short.class || t == short.class) {
			return (short) 0;
		}
		if (t == BigInteger.class) {
			return BigInteger.ZERO;
		}
		return null;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return getValueFast(dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		asDynamicObject(dataEntity).storeValue(this, value);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		DynamicObject obj = asDynamicObject(dataEntity);
		// Testing hasStoredValue instead of a null result means an explicitly stored null reads
		// back as null: an int property set to null reads null, while one never set reads 0.
		if (obj.hasStoredValue(this)) {
			return obj.getStoredValue(this);
		}
		return getDefaultValue();
	}

	/**
	 * Every value access goes through here, so a null or non-DynamicObject entity fails with
	 * IllegalArgumentException naming the property and the actual class.
	 */
	protected DynamicObject asDynamicObject(Object dataEntity) {
		if (dataEntity instanceof DynamicObject) {
			return (DynamicObject) dataEntity;
		}
		throw new IllegalArgumentException("property " + name + " expects a DynamicObject, got "
				+ (dataEntity == null ? "null" : dataEntity.getClass().getName()));
	}

	@Override
	public String toString() {
		return name;
	}
}
