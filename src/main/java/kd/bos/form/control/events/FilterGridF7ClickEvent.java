/*
 * Event for a filter grid F7 click. The field name is fixed, while the entity number and cancel
 * flag stay mutable for listeners to set. All listeners share one instance, so a later listener
 * sees what an earlier one set.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 过滤表格 F7 点击（及行解析）前的事件：插件可取消，或把字段指向另一实体。
 */
public class FilterGridF7ClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	/**
	 * Null until a listener calls setEntityNumber.
	 */
	private String entityNumber;
	/**
	 * False by default; setCancel(true) asks that the click be stopped.
	 */
	private boolean cancel;

	public FilterGridF7ClickEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** 字段所属实体；为空时用过滤表格自身的实体。 */
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
