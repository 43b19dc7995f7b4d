/*
 * Models a query condition as a property, an operator and a value, with and/or conditions chained
 * onto it; and and or change the receiver and return it. The resulting tree serializes to ordered
 * JSON maps. equals, hashCode and toString work through a normalized value, so arrays compare and
 * print by their contents.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

/**
 * 查询条件：属性、比较符、值；and/or 在本条件上追加并列条件并返回本条件。
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	/**
	 * May be a scalar, an array or a collection; valueKey normalizes arrays and non-list
	 * collections for comparison.
	 */
	private final Object value;
	/**
	 * Chained conditions in the order they were appended; each holds its own nests, so chaining
	 * builds a tree.
	 */
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** 追加的条件，按追加顺序 */
	public List<QFilterNest> getNests() {
		return nests;
	}

	/** 追加 and 条件，修改本条件并返回本条件 */
	public QFilter and(QFilter filter) {
		// A null argument is ignored, so optional conditions can be chained without checks.
		if (filter != null) {
			nests.add(new QFilterNest(QFilterNest.AND, filter));
		}
		// Returns the same instance. For example, a.and(b).or(c) leaves a with nests [and b, or
		// c].
		return this;
	}

	/** 追加 or 条件，修改本条件并返回本条件 */
	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(QFilterNest.OR, filter));
		}
		return this;
	}

	/** 序列化为 JSON 文本：{p, cp, v, nests:[{op, filter}]} */
	public String toSerializedString() {
		return JSON.toJSONString(toMap());
	}

	private Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("p", property);
		map.put("cp", cp);
		// A Character becomes a one-character string in the JSON.
		map.put("v", value instanceof Character ? value.toString() : value);
		// The nests key is left out when nothing is chained.
		if (!nests.isEmpty()) {
			List<Map<String, Object>> list = new ArrayList<>(nests.size());
			for (QFilterNest nest : nests) {
				Map<String, Object> n = new LinkedHashMap<>();
				n.put("op", nest.getOp());
				// Recurses, so each nested filter serializes with its own nests.
				n.put("filter", nest.getFilter().toMap());
				list.add(n);
			}
			map.put("nests", list);
		}
		return map;
	}

	private static Object valueKey(Object v) {
		// Arrays, primitive ones included, become lists element by element and recursively. So
		// int[]{1,2} and Integer[]{1,2} both give [1, 2] and compare equal.
		if (v != null && v.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				list.add(valueKey(Array.get(v, i)));
			}
			return list;
		}
		// A non-list collection such as a set becomes a list in iteration order, while a list is
		// left as it is. A set therefore equals a list only when it iterates in the same order.
		if (v instanceof Collection && !(v instanceof List)) {
			return new ArrayList<Object>((Collection<?>) v);
		}
		return v;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QFilter)) {
			return false;
		}
		QFilter o = (QFilter) obj;
		// valueKey lets array contents, not identities, decide equality; the nests must match in
		// order.
		return Objects.equals(property, o.property) && Objects.equals(cp, o.cp)
				&& Objects.equals(valueKey(value), valueKey(o.value)) && nests.equals(o.nests);
	}

	@Override
	public int hashCode() {
		// Hashes the same normalized value that equals uses.
		return Objects.hash(property, cp, valueKey(value), nests);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints arrays as lists, e.g. "name in [1, 2] and (age > 3)".
		sb.append(property).append(' ').append(cp).append(' ').append(valueKey(value));
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
		}
		return sb.toString();
	}

	/** 追加到条件上的一个并列条件 */
	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final String AND = "and";
		public static final String OR = "or";

		private final String op;
		private final QFilter filter;

		/**
		 * Package-private, so nests come only from and and or.
		 */
		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal when the operator and the nested filter are both equal.
			return obj instanceof QFilterNest && op.equals(((QFilterNest) obj).op)
					&& filter.equals(((QFilterNest) obj).filter);
		}

		@Override
		public int hashCode() {
			return Objects.hash(op, filter);
		}
	}
}
