/*
 * Lets a plugin shape a data selection: single or multiple choice, the preselected values, and the
 * callback used on close.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

/**
 * 插件驱动的数据选择：插件可决定单选/多选、预选值与关闭回调
 */
public class DataSelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * False by default, which means single selection.
	 */
	private boolean multiple;
	/**
	 * Typed Object and null until set.
	 */
	private Object selectedValues;
	private CloseCallBack closeCallBack;

	public DataSelectEvent(Object source) {
		super(source);
	}

	public boolean isMultiple() {
		return this.multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public Object getSelectedValues() {
		return this.selectedValues;
	}

	public void setSelectedValues(Object selectedValues) {
		this.selectedValues = selectedValues;
	}

	/** 为空时使用选择控件自身的回调 */
	public CloseCallBack getCloseCallBack() {
		return this.closeCallBack;
	}

	/**
	 * Storing null here makes the selection fall back to the control's own callback.
	 */
	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
