/*
 * Three handlers share the PropertyEvent type, so each one receives the same item, type, name and
 * param data.
 */
package kd.bos.form.control.events;

/**
 * 设计器属性事件的监听
 */
public interface PropertyListener {

	void click(PropertyEvent e);

	void getPropertyAlias(PropertyEvent e);

	void afterSetProperty(PropertyEvent e);
}
