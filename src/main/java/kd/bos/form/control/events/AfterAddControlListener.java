/*
 * Listener notified after a control is added, receiving the parameter event.
 */
package kd.bos.form.control.events;

/**
 * 设计器添加控件后的监听
 */
public interface AfterAddControlListener {

	void afterAddControl(AfterAddControlEvent e);
}
