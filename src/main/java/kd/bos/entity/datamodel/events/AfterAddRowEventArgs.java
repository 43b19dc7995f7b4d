/*
 * Carries to afterAddRow the entry property that gained rows and each new row with its index; the
 * array is handed back as given, not copied.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 新增分录行之后的事件参数
 */
public class AfterAddRowEventArgs {

	private final IDataEntityProperty entryProp;
	private final RowDataEntity[] rowDataEntities;

	public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
		this.entryProp = entryProp;
		this.rowDataEntities = rowDataEntities;
	}

	public IDataEntityProperty getEntryProp() {
		return entryProp;
	}

	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}
}
