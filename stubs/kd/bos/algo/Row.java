// Stand-in for one row of a query result set.
package kd.bos.algo;

import java.util.Arrays;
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

	/** The value of a column by name (case-insensitive). */
	public Object get(String column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(column)) {
				return values[i];
			}
		}
		throw new IllegalArgumentException("no column " + column + " in " + columns);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
