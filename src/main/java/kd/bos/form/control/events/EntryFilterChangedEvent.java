/*
 * Event that carries the filter argument maps an entry grid received, fixed at construction, plus
 * one mutable flag. cancelSum starts false and changes only when a listener calls setCancelSum, so
 * every listener sees what earlier ones set.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 分录客户端过滤变化事件：参数为客户端提交的过滤信息（reset、rk）
 */
@SdkPublic
public class EntryFilterChangedEvent extends EventObject {

	private static final long serialVersionUID = 2471935186230147719L;

	/**
	 * The list is stored as passed, not copied, so a listener that edits it changes the list the
	 * caller holds.
	 */
	private List<Map<String, Object>> entryFilterArgs;

	private boolean cancelSum = false;

	public EntryFilterChangedEvent(Object source, List<Map<String, Object>> entryFilterArgs) {
		super(source);
		this.entryFilterArgs = entryFilterArgs;
	}

	@KSMethod
	public List<Map<String, Object>> getEntryFilterArgs() {
		return entryFilterArgs;
	}

	@KSMethod
	public boolean isCancelSum() {
		return cancelSum;
	}

	/**
	 * 取消过滤后的合计重算
	 */
	@KSMethod
	public void setCancelSum(boolean cancelSum) {
		this.cancelSum = cancelSum;
	}
}
