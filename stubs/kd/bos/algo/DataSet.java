// Stand-in for a query result set: named columns and rows read once, closed after use.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

	private final List<String> columns;
	private final List<Row> rows = new ArrayList<>();
	private boolean closed;

	public DataSet(List<String> columns, List<Object[]> values) {
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
		for (Object[] v : values) {
			rows.add(new Row(this.columns, v));
		}
	}

	public List<String> getColumnNames() {
		return columns;
	}

	@Override
	public Iterator<Row> iterator() {
		if (closed) {
			throw new IllegalStateException("DataSet closed");
		}
		return rows.iterator();
	}

	@Override
	public void close() {
		closed = true;
	}
}
