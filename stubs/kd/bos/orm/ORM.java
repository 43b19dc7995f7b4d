// Stand-in for the ORM query service: rows per entity held in memory (put by the host), queried with QFilters, select lists and order-by.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

	/** entity name (lower case) -> pk text -> stored row, in insertion order. */
	private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

	public static ORM create() {
		return new ORM();
	}

	private static String entityKey(String entityName) {
		return entityName.toLowerCase(Locale.ENGLISH);
	}

	/** Stores rows (objects of the entity's registered type, pk set) of an entity; a row with a stored pk replaces it. */
	public static void putRows(String entityName, DynamicObject... rows) {
		Map<String, DynamicObject> table = STORE.computeIfAbsent(entityKey(entityName),
				k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
		for (DynamicObject row : rows) {
			Object pk = row.getPkValue();
			if (pk == null) {
				throw new IllegalArgumentException("row of " + entityName + " has no primary key value");
			}
			table.put(String.valueOf(pk), row);
		}
	}

	/** Removes every stored row of every entity. */
	public static void clearRows() {
		STORE.clear();
	}

	/** The stored rows of an entity, in insertion order. */
	public static List<DynamicObject> getStoredRows(String entityName) {
		Map<String, DynamicObject> table = STORE.get(entityKey(entityName));
		if (table == null) {
			return new ArrayList<>();
		}
		synchronized (table) {
			return new ArrayList<>(table.values());
		}
	}

	/** The stored row of an entity with the primary key (compared as text), or null. */
	public static DynamicObject getStoredRow(String entityName, Object pk) {
		Map<String, DynamicObject> table = STORE.get(entityKey(entityName));
		return table == null || pk == null ? null : table.get(String.valueOf(pk));
	}

	/** The stored rows meeting the filters, sorted by orderBy when given. */
	public static List<DynamicObject> select(String entityName, QFilter[] filters, String orderBy) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : getStoredRows(entityName)) {
			if (QFilterEvaluator.matches(row, filters)) {
				result.add(row);
			}
		}
		Comparator<DynamicObject> order = QFilterEvaluator.orderBy(orderBy);
		if (order != null) {
			result.sort(order);
		}
		return result;
	}

	/** Rows of plain values, one column per select field ("path" or "path as alias"; blank or * for every property). */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		try (DataSet ds = queryDataSet(entityName, entityName, selectFields, filters, orderBy, 0, -1, null)) {
			return toPlainDynamicObjectCollection(ds);
		}
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
	}

	/**
	 * Rows from start, at most top of them (top below 1: all). A path through an entry gives one
	 * row per entry row; with a distinctable, equal rows are kept once.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy, int start, int top, WithEntityEntryDistinctable distinctable) {
		List<DynamicObject> rows = select(entityName, filters, orderBy);
		List<String> paths = new ArrayList<>();
		List<String> names = new ArrayList<>();
		parseSelect(entityName, rows, selectFields, paths, names);
		List<Object[]> values = new ArrayList<>();
		Set<List<Object>> seen = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			List<List<Object>> cols = new ArrayList<>(paths.size());
			int n = 1;
			for (String path : paths) {
				List<Object> v = QFilterEvaluator.resolve(row, path);
				cols.add(v);
				n = Math.max(n, v.size());
			}
			for (int i = 0; i < n; i++) {
				Object[] line = new Object[paths.size()];
				for (int c = 0; c < paths.size(); c++) {
					List<Object> v = cols.get(c);
					line[c] = v.size() > i ? v.get(i) : (v.size() == 1 ? v.get(0) : null);
				}
				if (distinctable == null || seen.add(Arrays.asList(line))) {
					values.add(line);
				}
			}
		}
		int from = Math.min(Math.max(start, 0), values.size());
		int to = top < 1 ? values.size() : Math.min(values.size(), from + top);
		return new DataSet(names, new ArrayList<>(values.subList(from, to)));
	}

	private static void parseSelect(String entityName, List<DynamicObject> rows, String selectFields,
			List<String> paths, List<String> names) {
		if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
			DynamicObjectType type = rows.isEmpty() ? null : rows.get(0).getDataEntityType();
			if (type != null) {
				for (IDataEntityProperty p : type.getProperties()) {
					if (!(p.getValue(rows.get(0)) instanceof Collection)) {
						paths.add(p.getName());
						names.add(p.getName());
					}
				}
			}
			return;
		}
		for (String field : selectFields.split(",")) {
			String[] parts = field.trim().split("\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			paths.add(parts[0]);
			names.add(parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
					: parts.length == 2 ? parts[1] : parts[0]);
		}
	}

	/** The rows of a data set as plain objects whose properties are the set's column names. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		DynamicObjectType type = new DynamicObjectType("plain");
		for (String column : ds.getColumnNames()) {
			type.registerProperty(new DynamicProperty(column, Object.class));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(type, null);
		List<String> columns = ds.getColumnNames();
		for (Row row : ds) {
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < columns.size(); i++) {
				obj.set(columns.get(i), row.get(i));
			}
			result.add(obj);
		}
		return result;
	}
}
