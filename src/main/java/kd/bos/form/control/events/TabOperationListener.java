/*
 * Single-callback listener, notified with a TabOperationEvent when a tab is reopened.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * tab页签操作监听，目前仅支持重新打开tab的操作
 *
 */
@SdkPublic
public interface TabOperationListener {
	
    void tabReOpen(TabOperationEvent evt);
}
