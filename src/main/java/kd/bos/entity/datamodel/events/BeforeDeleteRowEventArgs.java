/*
 * Same shape as the after-delete arguments but handed to beforeDeleteRow, before the listed rows
 * are removed.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 删除分录行之前的事件参数：分录属性与被删除的行号
 */
public class BeforeDeleteRowEventArgs {

	private final IDataEntityProperty entryProp;
	private final int[] rowIndexs;

	public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
		this.entryProp = entryProp;
		this.rowIndexs = rowIndexs;
	}

	public IDataEntityProperty getEntryProp() {
		return entryProp;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
