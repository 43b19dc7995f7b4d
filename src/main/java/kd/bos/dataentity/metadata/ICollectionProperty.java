/*
 * A property whose item type DataEntityPropertyCollection follows to collect nested entries.
 */
package kd.bos.dataentity.metadata;

/**
 * 集合属性（分录）：值为元素类型实体的集合。
 */
public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
