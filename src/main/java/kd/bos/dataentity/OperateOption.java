/*
 * A serializable bag of named string options, created through create() and read back with a
 * fallback value.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 操作选项：随操作传递的字符串变量。
 */
public class OperateOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * LinkedHashMap keeps options in the order they were first set; setting a name again replaces
	 * its value.
	 */
	private final Map<String, String> variables = new LinkedHashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	/** 取变量值，变量不存在时返回 defaultValue。 */
	public String getVariableValue(String name, String defaultValue) {
		// containsKey is checked, so a name stored with a null value returns null, not the
		// default.
		return variables.containsKey(name) ? variables.get(name) : defaultValue;
	}
}
