/*
 * Collection (entry) property: its value is a DynamicObjectCollection of item-type rows owned by
 * the entity. getValueFast creates that collection on first read and stores it, restoring the
 * entity's dirty bit for this ordinal afterwards. setValue copies the elements of the given
 * collection into the owned collection rather than replacing it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * 集合属性（分录）：值为元素类型实体的 {@link DynamicObjectCollection}，首次读取时创建。
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	/**
	 * Given to every collection created here; registerProperty on DynamicObjectType makes the
	 * owning type its parent when it has none.
	 */
	private DynamicObjectType itemType;

	public DynamicCollectionProperty() {
		setPropertyType(DynamicObjectCollection.class);
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectCollection.class);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	/** 元素类型。 */
	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		DynamicObject obj = asDynamicObject(dataEntity);
		Object value = obj.getStoredValue(this);
		if (value == null) {
			// 首次读取时创建，不算改动
			boolean dirty = getOrdinal() >= 0 && obj.getLastDirty().get(getOrdinal());
			value = new DynamicObjectCollection(itemType, obj);
			obj.storeValue(this, value);
			// The bit is cleared only if it was clear before, so a lazy creation does not mark the
			// entity changed while an earlier real change stays marked.
			if (!dirty && getOrdinal() >= 0) {
				obj.getLastDirty().clear(getOrdinal());
			}
		}
		return value;
	}

	/** 设为给定集合的元素（复制到本实体自己的集合中）。 */
	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObjectCollection coll = (DynamicObjectCollection) getValueFast(dataEntity);
		// Assigning the owned collection to itself returns early, because clearing first would
		// empty the source before the copy.
		if (value == coll) {
			return;
		}
		// Clearing runs first, so a null value leaves an empty collection; an element that is not
		// a DynamicObject fails with ClassCastException after the clear.
		coll.clear();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				coll.add((DynamicObject) item);
			}
		} else if (value != null) {
			throw new IllegalArgumentException("collection property " + getName() + " expects a collection");
		}
	}
}
