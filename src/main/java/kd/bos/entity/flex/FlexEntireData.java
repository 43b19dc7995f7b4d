/*
 * Holds one set of flex dimension values as a DynamicObject and, separately, the key it receives
 * once saved. getId stays null until setId is called.
 */
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;

/**
 * 一组弹性域维度值（弹性域类型的数据包）及保存后得到的主键。
 */
public class FlexEntireData {

	private DynamicObject flexData;
	private Object id;

	public void setFlexData(FlexEntityType flexEntityType, DynamicObject flexData) {
		this.flexData = flexData;
	}

	public DynamicObject getFlexData() {
		return flexData;
	}

	/** 保存后的主键；未保存时为 null。 */
	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}
}
