/*
 * Callback with a single method; it receives the mutable BeforeF7SelectEvent before an F7 form
 * opens.
 */
package kd.bos.form.field.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料 F7 打开前的监听
 */
@SdkPublic
public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
