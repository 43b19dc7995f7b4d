/*
 * Listener that receives the pressed key codes as KeyPressArgs; it must be implemented.
 */
package kd.bos.form.control.events;

/**
 * 设计器快捷键的监听
 */
public interface ShortCutKeyListener {

	void keyDown(KeyPressArgs args);
}
