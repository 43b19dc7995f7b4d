/*
 * Event for checking or unchecking a whole entry grid column. The column key and new checked state
 * are fixed at construction, and a single cancel flag is shared by every listener.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 分录列全选（全不选）事件，可取消
 */
@SdkPublic
public class EntryGridColAllCheckedEvent extends EventObject {

	private static final long serialVersionUID = 5853079425342287431L;

	private String colKey;

	/**
	 * True when the whole column was checked, false when it was unchecked.
	 */
	private boolean checked;

	/**
	 * Starts false; only setCancel changes it, and a later listener can set it back to false.
	 */
	private boolean cancel = false;

	public EntryGridColAllCheckedEvent(Object source, String colKey, boolean checked) {
		super(source);
		this.colKey = colKey;
		this.checked = checked;
	}

	@KSMethod
	public String getColKey() {
		return colKey;
	}

	@KSMethod
	public boolean isChecked() {
		return checked;
	}

	@KSMethod
	public boolean isCancel() {
		return cancel;
	}

	@KSMethod
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
