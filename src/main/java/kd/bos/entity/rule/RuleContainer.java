/*
 * Keeps registered rules in a list and, on raise, runs each matching rule's action on every row of
 * the event source with the given context. A rule matches when its event type is the same enum
 * constant and its entity name is null or equals the source entity name ignoring case. Rules run
 * in registration order, each over all rows before the next.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 表单的业务规则容器（视图服务）：按实体与事件类型登记规则，事件触发时对每个数据行执行匹配的规则
 *
 * @param <T> 规则执行上下文
 */
public class RuleContainer<T> {

	private final List<Rule<T>> rules = new ArrayList<>();

	/**
	 * 登记规则
	 * 
	 * @param entityName 规则所属实体（单据体）标识
	 * @param eventType 触发规则的事件
	 * @param action 对每个数据行执行的动作
	 */
	public void addRule(String entityName, RaiseEventType eventType, BiConsumer<RowDataEntity, T> action) {
		rules.add(new Rule<>(entityName, eventType, action));
	}

	/**
	 * 触发事件：实体与事件类型都匹配的规则按登记顺序逐行执行
	 */
	public void raise(RaiseEventSource source, T context) {
		// A source without an entity type yields a null name, which only rules registered with a
		// null entity name match.
		String entityName = source.getEntityType() == null ? null : source.getEntityType().getName();
		// Null rows mean nothing runs; an empty list also runs nothing through the loop below.
		if (source.getRowDataEntities() == null) {
			return;
		}
		for (Rule<T> rule : rules) {
			if (rule.eventType != source.getRaiseEventType()
					|| (rule.entityName != null && !rule.entityName.equalsIgnoreCase(entityName))) {
				continue;
			}
			// Example: two matching rules and three rows give six calls, rule one on rows 1 to 3
			// and then rule two on rows 1 to 3.
			for (RowDataEntity row : source.getRowDataEntities()) {
				rule.action.accept(row, context);
			}
		}
	}

	/**
	 * Registration record; a null entityName makes the rule apply to any entity type.
	 */
	private static class Rule<T> {
		private final String entityName;
		private final RaiseEventType eventType;
		private final BiConsumer<RowDataEntity, T> action;

		Rule(String entityName, RaiseEventType eventType, BiConsumer<RowDataEntity, T> action) {
			this.entityName = entityName;
			this.eventType = eventType;
			this.action = action;
		}
	}
}
