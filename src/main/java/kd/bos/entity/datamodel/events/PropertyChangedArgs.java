/*
 * Pairs the changed property with one ChangeData per affected row, for both propertyChanged and
 * initPropertyChanged; the array is returned without copying.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 属性值改变事件参数：改变的属性与各行的新旧值
 */
public class PropertyChangedArgs {

	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
