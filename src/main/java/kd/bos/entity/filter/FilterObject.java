/*
 * Holds the available filter fields by name and the current filter rows, and turns the rows into a
 * text description and, on request, one combined QFilter. buildFilter first drops or rejects rows
 * that need a value but have none, then joins the rest with their brackets and logic words, then
 * hands them to a small recursive-descent Parser in which AND binds tighter than OR and bracket
 * groups nest. Each call replaces filterResult with a new result, so getFilterResult reflects only
 * the latest build.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 过滤对象：可用的过滤字段与当前的过滤行；buildFilter 生成过滤描述与查询条件。
 */
public class FilterObject {

	/**
	 * LinkedHashMap keeps fields in insertion order; adding a field under an existing name
	 * replaces it and keeps its place.
	 */
	private Map<String, FilterField> allFilterFields = new LinkedHashMap<>();
	private List<FilterRow> filterRows = new ArrayList<>();
	private boolean checkInput = true;
	private FilterResult filterResult = new FilterResult();

	public FilterObject() {
	}

	/** 可用的过滤字段，按字段名。 */
	public Map<String, FilterField> getAllFilterFields() {
		return allFilterFields;
	}

	public void addField(FilterField filterField) {
		if (filterField != null) {
			allFilterFields.put(filterField.getFieldName(), filterField);
		}
	}

	public List<FilterRow> getFilterRows() {
		return filterRows;
	}

	/** 为 true 时，需要输入值却没有值的行报错；否则忽略这些行。 */
	public void setCheckInput(boolean checkInput) {
		this.checkInput = checkInput;
	}

	public FilterResult getFilterResult() {
		return filterResult;
	}

	/**
	 * 由过滤行生成过滤描述（括号、并且/或者），buildQFilters 为 true 时同时生成合并的查询条件。
	 * 逻辑写在行上，连接该行与下一行；“并且”优先于“或者”。
	 */
	public void buildFilter(boolean buildQFilters) {
		List<FilterRow> rows = new ArrayList<>(filterRows.size());
		for (FilterRow row : filterRows) {
			// The test uses the row's operator, so IS NULL rows pass with no value, while an EQUAL
			// row with none throws or is dropped depending on checkInput.
			if (row.getCompareType().isNeedInput() && row.getValue().isEmpty()) {
				if (checkInput) {
					throw new KDBizException(String.format(ResManager.loadKDString("请输入过滤字段“%s”的值。",
							"FilterObject_0", "bos-entity-core"), row.getFilterField().getCaption()));
				}
				continue;
			}
			rows.add(row);
		}
		StringBuilder description = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			FilterRow row = rows.get(i);
			description.append(row.getLeftBracket()).append(row.getDescription()).append(row.getRightBracket());
			// The last kept row has nothing to join, so its logic is ignored here as it is in the
			// parser tokens.
			if (i < rows.size() - 1) {
				description.append(row.getLogic() == LogicOperate.OR
						? ResManager.loadKDString(" 或者 ", "FilterObject_1", "bos-entity-core")
						: ResManager.loadKDString(" 并且 ", "FilterObject_2", "bos-entity-core"));
			}
		}
		FilterResult result = new FilterResult();
		// The description is always one group, an empty string when every row was dropped.
		result.setFilterGroup(new String[] { description.toString() });
		// No QFilter is added when no rows remain or when parsing yields null.
		if (buildQFilters && !rows.isEmpty()) {
			QFilter qFilter = new Parser(rows).parse();
			if (qFilter != null) {
				result.getQFilters().add(qFilter);
			}
		}
		this.filterResult = result;
	}

	/** 把带括号的过滤行解析成一个 QFilter（括号组为嵌套条件）。 */
	private static final class Parser {
		/**
		 * tokens interleave "(" and ")" strings, FilterRow objects and LogicOperate values in row
		 * order, and pos is the read position shared by the parse methods.
		 */
		private final List<Object> tokens = new ArrayList<>();
		private int pos;

		Parser(List<FilterRow> rows) {
			for (int i = 0; i < rows.size(); i++) {
				FilterRow row = rows.get(i);
				// Each '(' adds one token, so "((" opens two groups, and other characters such as
				// spaces are ignored.
				for (char c : row.getLeftBracket().toCharArray()) {
					if (c == '(') {
						tokens.add("(");
					}
				}
				tokens.add(row);
				for (char c : row.getRightBracket().toCharArray()) {
					if (c == ')') {
						tokens.add(")");
					}
				}
				// No logic token follows the last row, matching how the description ignores it.
				if (i < rows.size() - 1) {
					tokens.add(row.getLogic());
				}
			}
		}

		/**
		 * Example: rows A (AND), B (OR), C give tokens A AND B OR C, which parse as (A and B) or
		 * C.
		 */
		QFilter parse() {
			QFilter result = or();
			// An unmatched ')' stops or() early; this loop consumes the leftover token and joins
			// the next part using the logic token that follows it.
			while (pos < tokens.size()) {
				// 多余的右括号：跳过，其后的逻辑照常连接
				Object token = tokens.get(pos++);
				if (token instanceof LogicOperate) {
					result = combine(result, (LogicOperate) token, or());
				}
			}
			return result;
		}

		private QFilter or() {
			QFilter result = and();
			// Each right side is a whole AND chain, which gives AND the higher precedence.
			while (pos < tokens.size() && tokens.get(pos) == LogicOperate.OR) {
				pos++;
				result = combine(result, LogicOperate.OR, and());
			}
			return result;
		}

		private QFilter and() {
			QFilter result = factor();
			while (pos < tokens.size() && tokens.get(pos) == LogicOperate.AND) {
				pos++;
				result = combine(result, LogicOperate.AND, factor());
			}
			return result;
		}

		/**
		 * Returns null without consuming at the end of tokens or on a ')' or logic token, and
		 * combine treats null as absent.
		 */
		private QFilter factor() {
			if (pos >= tokens.size()) {
				return null;
			}
			Object token = tokens.get(pos);
			if ("(".equals(token)) {
				pos++;
				QFilter inner = or();
				// A missing ')' is tolerated, so an unclosed group ends at the last token.
				if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
					pos++;
				}
				return inner;
			}
			if (token instanceof FilterRow) {
				pos++;
				// Each row builds its own QFilter; a null result is dropped by combine.
				return ((FilterRow) token).toQFilter();
			}
			return null;
		}

		/**
		 * Null on either side yields the other, so dropped rows and empty groups vanish instead of
		 * breaking the chain.
		 */
		private static QFilter combine(QFilter left, LogicOperate op, QFilter right) {
			if (left == null) {
				return right;
			}
			if (right == null) {
				return left;
			}
			return op == LogicOperate.OR ? left.or(right) : left.and(right);
		}
	}
}
