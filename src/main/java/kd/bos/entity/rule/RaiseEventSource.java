/*
 * Immutable carrier of an event type, the rows involved and their entity type. It is passed to
 * RuleContainer.raise, which matches rules on the event type and the entity type's name, then runs
 * them over these rows.
 */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

/**
 * 触发规则的事件源：事件类型、涉及的数据行及其实体类型
 */
public class RaiseEventSource {

	private final RaiseEventType raiseEventType;
	private final List<RowDataEntity> rowDataEntities;
	private final IDataEntityType entityType;

	public RaiseEventSource(RaiseEventType raiseEventType, List<RowDataEntity> rowDataEntities,
			IDataEntityType entityType) {
		this.raiseEventType = raiseEventType;
		this.rowDataEntities = rowDataEntities;
		this.entityType = entityType;
	}

	public RaiseEventType getRaiseEventType() {
		return raiseEventType;
	}

	public List<RowDataEntity> getRowDataEntities() {
		return rowDataEntities;
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}
}
