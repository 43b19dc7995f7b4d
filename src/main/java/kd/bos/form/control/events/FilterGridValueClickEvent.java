/*
 * Event holding one row index, fixed at construction; it has no cancel flag, so listeners can only
 * react to it.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 过滤表格值单元格点击事件。
 */
public class FilterGridValueClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int row;

	public FilterGridValueClickEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
