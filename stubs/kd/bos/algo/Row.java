// Stand-in for one row of a query result set.
package kd.bos.algo;

import java.util.List;

public class Row {

	private final List<String> columns;
	private final Object[] values;

	public Row(List<String> columns, Object[] values) {
		this.columns = columns;
		this.values = values;
	}

	/** The value of a column by position (0 first). */
	public Object get(int index) {
		return values[index];
	}
}
