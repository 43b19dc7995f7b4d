/*
 * Plain mutable bean, not an EventObject, so it has no source; key and param are null until their
 * setters run.
 */
package kd.bos.form.control.events;

import java.util.Map;

/**
 * 脚本编辑器的请求：请求标识与参数
 */
public class KingScriptEditorEvent {

	private String key;

	private Map<String, Object> param;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}
}
