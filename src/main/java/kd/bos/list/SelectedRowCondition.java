/*
 * Names a property and the values whose rows are preselected.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表打开时按某个属性的值预选的行，如按编码预选
 */
public class SelectedRowCondition {
	private final List<Object> values;
	private final String propKey;

	public SelectedRowCondition(List<Object> values, String propKey) {
		// Copies the values, so a null argument becomes an empty list and later changes by the
		// caller do not leak in.
		this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
		this.propKey = propKey;
	}

	public List<Object> getValues() {
		return this.values;
	}

	public String getPropKey() {
		return this.propKey;
	}
}
