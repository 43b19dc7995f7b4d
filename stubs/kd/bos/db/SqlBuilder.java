// Stand-in for the database layer's SQL builder: SQL text plus its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	/** Appends SQL text; each ? in it takes the next of the given values. */
	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) {
			Collections.addAll(params, values);
		}
		return this;
	}

	/** Appends "field IN (?, ...)" with one parameter per value; no values give a condition that is never true. */
	public SqlBuilder appendIn(String field, Object[] values) {
		if (values == null || values.length == 0) {
			sql.append(" 1 = 0 ");
			return this;
		}
		sql.append(' ').append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(") ");
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
