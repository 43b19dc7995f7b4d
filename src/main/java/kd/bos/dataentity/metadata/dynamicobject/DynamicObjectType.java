/*
 * Builds an entity type at runtime: properties are registered into an ordered collection and learn
 * their parent and position there, and createInstance makes DynamicObject instances whose values
 * are kept per property. Parent links let collection item types point to their owning type, so
 * callers can walk up to the top-level type. The primary key is the first property flagged as
 * such, otherwise the property named "id".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 动态实体类型：运行时注册属性，实例为 {@link DynamicObject}。
 */
public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private String dbRouteKey;
	private LocaleString displayName;
	private IDataEntityType parent;
	/**
	 * Handed out by getProperties; adding to it directly skips registerProperty, so such a
	 * property gets no parent and keeps ordinal -1.
	 */
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	/** 表名。 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** 数据库路由标识。 */
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** 按名称取属性（不区分大小写）；不存在时为 null。 */
	public DynamicProperty getProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	/**
	 * 注册属性并把它挂到本类型下；同名属性被替换。集合属性的元素类型以本类型为父。
	 */
	public <T extends DynamicProperty> T registerProperty(T property) {
		property.setParent(this);
		properties.add(property);
		// The ordinal is read back with indexOf after adding rather than counted, so it always
		// matches the property's position in the collection; DynamicObject uses it as the index of
		// the property's dirty bit.
		property.setOrdinal(properties.indexOf(property));
		if (property instanceof DynamicCollectionProperty) {
			DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
			// Only an item type without a parent is adopted, so an item type shared between owners
			// keeps the first parent it was given.
			if (itemType != null && itemType.getParent() == null) {
				itemType.setParent(this);
			}
		}
		return property;
	}

	/**
	 * 主键属性：标为主键的第一个属性，没有时取名为 "id" 的属性。
	 */
	@Override
	public DynamicProperty getPrimaryKey() {
		// Scans in registration order, so if two properties are flagged the earlier one wins.
		for (IDataEntityProperty p : properties) {
			if (p instanceof DynamicProperty && ((DynamicProperty) p).isPrimaryKey()) {
				return (DynamicProperty) p;
			}
		}
		IDataEntityProperty id = properties.get("id");
		return id instanceof DynamicProperty ? (DynamicProperty) id : null;
	}

	@Override
	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
