/*
 * Listener for entry grid data binding; the default does nothing, so implementers override it only
 * when needed.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface EntryGridBindDataListener {

	default void entryGridBindData(EntryGridBindDataEvent e) {
	}
}
