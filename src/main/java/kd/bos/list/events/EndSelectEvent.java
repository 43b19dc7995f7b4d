/*
 * Raised when a selection returns; it carries the returned data and a cancel flag.
 */
package kd.bos.list.events;

import java.util.EventObject;

/**
 * 选择结束（如 yzj 选人、选组织返回）时触发，插件可取消后续赋值
 */
public class EndSelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The raw data the selection returned; null until set.
	 */
	private Object data;
	/**
	 * False by default; once set to true it stays true until set back.
	 */
	private boolean cancel;

	public EndSelectEvent(Object source) {
		super(source);
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isCancel() {
		return this.cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
