/*
 * Callback with a single method that receives the mutable BeforeFilterF7SelectEvent.
 */
package kd.bos.form.field.events;

/**
 * 过滤表格打开基础资料 F7 前的监听。
 */
public interface BeforeFilterF7SelectListener {

	void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
