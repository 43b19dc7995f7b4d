/*
 * Plain object, not an EventObject, that stores its own source together with a value and two row
 * indexes fixed at construction. Only key and cancel are mutable: key stays null until setKey
 * runs, and cancel stays false until setCancel(true).
 */
package kd.bos.form.events;

/**
 * 字段值回传模型前的事件：插件可取消本次赋值；source 为字段控件
 */
public class BeforeFieldPostBackEvent {

	private final Object source;

	private String key;

	private final Object value;

	/**
	 * Row indexes are stored as given; the constructor does not check their range.
	 */
	private final int rowIndex;

	private final int parentRowIndex;

	private boolean cancel;

	public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex, int parentRowIndex) {
		this.source = source;
		this.value = value;
		this.rowIndex = rowIndex;
		this.parentRowIndex = parentRowIndex;
	}

	public Object getSource() {
		return source;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
