/*
 * An entity type contract: a name, a property collection, an optional key and parent, and a
 * factory for empty entities.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 数据实体类型：名称与属性集合。
 */
public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();

	/** 主键属性；没有主键时为 null。 */
	IDataEntityProperty getPrimaryKey();

	/** 父实体类型（分录类型的父为单据类型）；顶层为 null。 */
	IDataEntityType getParent();

	/** 创建本类型的空实体。 */
	Object createInstance();
}
