/*
 * Holder for the list of pressed key codes; the list is stored as given, not copied.
 */
package kd.bos.form.control.events;

import java.util.List;

/**
 * 按键参数：同时按下的键码
 */
public class KeyPressArgs {

	private final List<Integer> keys;

	public KeyPressArgs(List<Integer> keys) {
		this.keys = keys;
	}

	public List<Integer> getKeys() {
		return keys;
	}
}
