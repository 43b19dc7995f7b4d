/*
 * Serializable pair of keys for one selected list row; the bill key is set only at construction,
 * while the entry key is set later and stays null until then.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * 列表中选中的一行：单据主键与（选中分录行时的）分录主键
 */
public class ListSelectedRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object primaryKeyValue;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}
}
