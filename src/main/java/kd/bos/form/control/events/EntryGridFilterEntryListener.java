/*
 * Listener whose beforeFilterEntry has an empty default body, so implementers override it only
 * when needed.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface EntryGridFilterEntryListener {
	
	default void beforeFilterEntry(EntryGridFilterEntryEvent e){
	}
}
