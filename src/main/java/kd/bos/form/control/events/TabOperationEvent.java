/*
 * Event carrying the key of the tab passed to TabOperationListener.tabReOpen; the key is set once
 * by the constructor and has no setter.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * tab页签操作事件对象
 *
 */
@KSObject
@SdkPublic
public class TabOperationEvent extends EventObject {

	private static final long serialVersionUID = 1099814654280010770L;
	private String tabKey;
	
	public TabOperationEvent(Object source, String tabKey) {
		super(source);
		this.tabKey = tabKey;
	}
	
	/**
	 * 正打开状态的tab页签标识
	 */
	@KSMethod
	public String getTabKey() {
		return this.tabKey;
	}

}
