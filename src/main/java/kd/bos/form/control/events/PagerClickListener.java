/*
 * Listener for pager changes; the default does nothing, so implementers override it only when
 * needed.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface PagerClickListener {

	default void pagerClick(PagerClickEvent e) {
	}
}
