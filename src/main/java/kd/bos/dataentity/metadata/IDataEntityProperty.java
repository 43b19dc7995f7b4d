/*
 * A property contract: its name, type, owner and position, plus value access on an entity object.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据实体属性。
 */
public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	Class<?> getPropertyType();

	/** 所属实体类型。 */
	IDataEntityType getParent();

	/** 在所属类型属性集合中的序号。 */
	int getOrdinal();

	/** 属性在实体上的值（含缺省值）。 */
	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	/** 同 getValue，不触发任何附加处理。 */
	Object getValueFast(Object dataEntity);
}
