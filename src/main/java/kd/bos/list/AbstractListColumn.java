/*
 * Base list column control that stores its bound list field key and a frozen flag, both exposed as
 * simple properties.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.control.Control;

/**
 * 列表列控件基类
 */
public abstract class AbstractListColumn extends Control implements IListColumn {

	private String listFieldKey;

	/**
	 * Defaults to false; it is set through the IListColumn contract.
	 */
	private boolean fixed;

	@Override
	@SimplePropertyAttribute
	public String getListFieldKey() {
		return listFieldKey;
	}

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	@SimplePropertyAttribute
	public boolean isFixed() {
		return fixed;
	}

	@Override
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
}
