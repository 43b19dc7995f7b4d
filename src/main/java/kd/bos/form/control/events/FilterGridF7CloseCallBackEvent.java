/*
 * Close callback event for a filter grid F7. The field name is fixed, and listeners set the cancel
 * flag and the replacement values. The values list starts empty, and setValues keeps it non-null.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * 过滤表格 F7 关闭回调事件：插件可取消默认回填，改为回填 values。
 */
public class FilterGridF7CloseCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private boolean cancel;
	/**
	 * Starts as an empty list, so getValues returns a list even before any listener acts.
	 */
	private List<Object> values = new ArrayList<>();

	public FilterGridF7CloseCallBackEvent(Object source, String fieldName) {
		super(source);
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** 取消时回填到客户端的值，不为 null。 */
	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		// Null is replaced by a fresh empty list. A non-null list is kept by reference, so later
		// edits to it still show.
		this.values = values == null ? new ArrayList<>() : values;
	}
}
