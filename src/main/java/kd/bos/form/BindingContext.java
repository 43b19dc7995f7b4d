/*
 * Describes one binding target: a data package and its row index, plus optionally its entity type,
 * a parent context and a flex value formatter. The constructors chain, each adding fields to the
 * previous one. The one-argument form uses row 0, and any field not passed stays null.
 */
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.field.format.FlexValueFormatter;

/**
 * 数据绑定上下文：要绑定的数据包、行号及其实体类型
 */
public class BindingContext {

	private IDataEntityType entityType;

	private Object dataEntity;

	private int rowIndex;

	/**
	 * Enclosing context, so nested contexts form a chain upward; null when no parent was passed.
	 */
	private BindingContext parent;

	private FlexValueFormatter flexValueFormatter;

	public BindingContext(Object dataEntity) {
		this(dataEntity, 0);
	}

	public BindingContext(Object dataEntity, int rowIndex) {
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
	}

	public BindingContext(IDataEntityType entityType, Object dataEntity, int rowIndex) {
		this(dataEntity, rowIndex);
		this.entityType = entityType;
	}

	public BindingContext(IDataEntityType entityType, Object dataEntity, int rowIndex, BindingContext parent,
			FlexValueFormatter flexValueFormatter) {
		this(entityType, dataEntity, rowIndex);
		this.parent = parent;
		this.flexValueFormatter = flexValueFormatter;
	}

	/**
	 * Returns the entity type, or null when a constructor without it was used.
	 */
	public IDataEntityType getEntityEntityType() {
		return entityType;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public BindingContext getParent() {
		return parent;
	}

	/** 预加载的弹性域值，没有时为 null */
	public FlexValueFormatter getFlexValueFormatter() {
		return flexValueFormatter;
	}
}
