/*
 * Collection property for entry rows. The given EntryType describes each row and is passed
 * straight to the collection base.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * 分录：值为行集合，行类型为 {@link EntryType}。
 */
public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType);
	}
}
