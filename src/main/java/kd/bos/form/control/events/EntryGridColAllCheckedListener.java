/*
 * Listener for whole-column check changes; the default does nothing, so implementers override it
 * only when needed.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface EntryGridColAllCheckedListener {

	default void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
	}
}
