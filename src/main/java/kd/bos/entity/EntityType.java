/*
 * Resolves properties by plain name or dotted path across a header type, its entries and
 * referenced types, and gives flattened views of nested entity types and plain fields.
 * findProperty tries the current type first, then follows a path head into an entry's item type or
 * a reference's complex type, and finally searches each entry depth-first. getAllEntities walks
 * entries depth-first into an insertion-ordered map keyed by name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 实体类型：单据头、分录、子分录的公共部分，提供按名称（含路径）查找属性。
 */
public class EntityType extends DynamicObjectType {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/**
	 * 查找属性。先找本类型：不含 "." 时按名称，含 "." 时按路径走——分录名后接分录字段（entry.field），
	 * 引用字段后接被引用实体的属性（basedata.number）；本类型找不到时逐层找各分录。
	 *
	 * @return 找不到时为 null
	 */
	public IDataEntityProperty findProperty(String name) {
		// Null or empty names return null before any map lookup.
		if (name == null || name.isEmpty()) {
			return null;
		}
		return findProperty(this, name);
	}

	private static IDataEntityProperty findProperty(IDataEntityType type, String name) {
		// An exact match wins even when the name contains a dot, so a property literally named
		// "a.b" is found before any path splitting.
		IDataEntityProperty prop = type.getProperties().get(name);
		if (prop != null) {
			return prop;
		}
		int dot = name.indexOf('.');
		// dot > 0 excludes a leading dot, so ".x" skips path handling and goes to the entry search
		// with the whole name.
		if (dot > 0) {
			IDataEntityProperty head = type.getProperties().get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof ICollectionProperty) {
				IDataEntityType itemType = ((ICollectionProperty) head).getItemType();
				return itemType == null ? null : findProperty(itemType, rest);
			}
			if (head instanceof DynamicComplexProperty) {
				DynamicObjectType refType = ((DynamicComplexProperty) head).getComplexType();
				return refType == null ? null : findProperty(refType, rest);
			}
			// The head exists but is neither a collection nor a reference, so the path cannot
			// continue; returning here keeps the entry search from matching the full dotted name
			// inside an entry.
			if (head != null) {
				return null;
			}
		}
		// The first hit wins in property order, so a field name shared by two entries resolves to
		// the earlier entry's field.
		for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
			if (entry.getItemType() instanceof EntityType) {
				IDataEntityProperty p = findProperty(entry.getItemType(), name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * 本实体及其下各层分录的实体类型，按名称索引（本实体在前）。
	 */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collectEntities(this, all);
		return all;
	}

	private static void collectEntities(EntityType type, Map<String, EntityType> all) {
		// If two nested entities share a name, the later one replaces the value but the key keeps
		// its first position.
		all.put(type.getName(), type);
		for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
			// Only EntryType items are collected here, while findProperty searches any EntityType
			// item.
			if (entry.getItemType() instanceof EntryType) {
				collectEntities((EntryType) entry.getItemType(), all);
			}
		}
	}

	/**
	 * 本实体的字段（不含分录），按名称索引。
	 */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			// Keeps only DynamicProperty instances that are not EntryProp, so entry collections
			// are dropped.
			if (!(p instanceof EntryProp) && p instanceof DynamicProperty) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}
}
