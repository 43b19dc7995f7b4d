/*
 * Event handed to EntryGridFilterEntryListener.beforeFilterEntry. It carries the entry query
 * parameter, which handlers may read or replace, and a cancel flag that starts false.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EntryGridFilterEntryEvent extends EventObject {
	
	private static final long serialVersionUID = 8864326498596621725L;
	
	private EntryQueryParam queryParam;
	
	/**
	 * Starts false and changes only through setCancel; nothing in this class reads it.
	 */
	private boolean cancel = false;

	public EntryGridFilterEntryEvent(Object source, EntryQueryParam queryParam) {
		super(source);
		this.queryParam = queryParam;
	}

	@KSMethod
	@SdkInternal
	public boolean isCancel() {
		return cancel;
	}

	@KSMethod
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	@KSMethod
	public EntryQueryParam getQueryParam() {
		return queryParam;
	}

	@KSMethod
	public void setQueryParam(EntryQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
