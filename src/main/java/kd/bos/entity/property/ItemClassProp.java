/*
 * Basedata field whose referenced type changes per row. The type field named at construction holds
 * an entity id, and that id picks the type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 多类别基础资料字段：引用哪种基础资料由同一行的类型字段（{@link ItemClassTypeProp}）决定。
 */
public class ItemClassProp extends BasedataProp {

	private String typePropName;

	public ItemClassProp(String name, String typePropName) {
		// No fixed entity id; without a row to read, only a directly set type can answer.
		super(name, null);
		this.typePropName = typePropName;
	}

	/** 类型字段名。 */
	public String getTypePropName() {
		return typePropName;
	}

	/** 数据包上类型字段所选的基础资料类型；取不到时为缺省引用类型。 */
	@Override
	public DynamicObjectType getComplexType(Object dataEntityOrType) {
		// Only a data package that has the type field is consulted.
		if (dataEntityOrType instanceof DynamicObject && typePropName != null
				&& ((DynamicObject) dataEntityOrType).containsProperty(typePropName)) {
			Object entityId = ((DynamicObject) dataEntityOrType).get(typePropName);
			// An empty id, or one the cache cannot resolve, falls through to the default type,
			// which may itself be null.
			if (entityId != null && !entityId.toString().isEmpty()) {
				DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId.toString());
				if (type != null) {
					return type;
				}
			}
		}
		return getComplexType();
	}
}
