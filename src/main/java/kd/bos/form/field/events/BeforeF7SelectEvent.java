/*
 * Event passed to BeforeF7SelectListener before a basedata selection form opens. The row and
 * current value are fixed at construction; the show parameter and the cancel flag are the two
 * outputs a listener can change. Each accessor carries @KSMethod for the script layer.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.script.annotations.KSMethod;

/**
 * 基础资料 F7 打开前事件：可修改或替换打开参数，或取消打开
 */
public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int row;
	private final Object currentValue;
	/**
	 * Null until a listener sets it, since the constructor does not fill it.
	 */
	private FormShowParameter formShowParameter;
	/**
	 * False unless a listener sets it.
	 */
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, int row, Object currentValue) {
		super(source);
		this.row = row;
		this.currentValue = currentValue;
	}

	/** 触发 F7 的分录行，表头字段为 -1 或 0 */
	@KSMethod
	public int getRow() {
		return this.row;
	}

	@KSMethod
	public Object getCurrentValue() {
		return this.currentValue;
	}

	@KSMethod
	public FormShowParameter getFormShowParameter() {
		return this.formShowParameter;
	}

	@KSMethod
	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	@KSMethod
	public boolean isCancel() {
		return this.cancel;
	}

	@KSMethod
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
