/*
 * Listener for entry filter changes; the default method does nothing, so implementers override it
 * only when they need the event.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface EntryFilterChangedListener {

	default void entryFilterChanged(EntryFilterChangedEvent e) {
	}
}
