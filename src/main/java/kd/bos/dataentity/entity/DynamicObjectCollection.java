/*
 * An ArrayList of entry rows that knows its row type and its parent entity. Each add, add-at-index
 * and addAll sets the parent of the added rows, so a row can reach the bill. Walking those parents
 * gives the root entity, whose state records the batch of rows last fetched.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态实体集合（分录行）：带元素类型与上级实体；加入的行以上级实体为父。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after Java deserialization the type, parent and loader are all null.
	 */
	private transient DynamicObjectType dynamicObjectType;
	private transient Object parent;
	private transient BiFunction<Integer, Integer, List<DynamicObject>> entryRowsLoader;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
		this.dynamicObjectType = dynamicObjectType;
		this.parent = parent;
	}

	/** 以已有的行构造（行的上级不变）。 */
	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, List<DynamicObject> items) {
		// Rows passed in here keep their own parents; only later adds are reparented.
		super(items);
		this.dynamicObjectType = dynamicObjectType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** 最顶层的实体（沿上级向上）；没有上级实体时为 null。 */
	public DynamicObject getRootEntity() {
		Object p = parent;
		DynamicObject root = null;
		// Climbs through DynamicObject parents; the last one reached is the root.
		while (p instanceof DynamicObject) {
			root = (DynamicObject) p;
			p = root.getParent();
		}
		return root;
	}

	/** 新建一行元素类型的实体并加入。 */
	public DynamicObject addNew() {
		DynamicObject obj = new DynamicObject(dynamicObjectType);
		add(obj);
		return obj;
	}

	@Override
	public boolean add(DynamicObject obj) {
		adopt(obj);
		return super.add(obj);
	}

	@Override
	public void add(int index, DynamicObject obj) {
		adopt(obj);
		super.add(index, obj);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> c) {
		for (DynamicObject obj : c) {
			adopt(obj);
		}
		return super.addAll(c);
	}

	private void adopt(DynamicObject obj) {
		// Rows are reparented only when the collection's parent is an entity.
		if (obj != null && parent instanceof DynamicObject) {
			obj.setParent(parent);
		}
	}

	/** 分页加载的分录从哪里读一批行（起始行, 行数）。 */
	public void setEntryRowsLoader(BiFunction<Integer, Integer, List<DynamicObject>> loader) {
		this.entryRowsLoader = loader;
	}

	/**
	 * 换入从 startRowIndex 起的 rowCount 行：把这一批记到顶层实体状态的分录信息（键为元素类型名）；
	 * 设了行加载器时用它读出的行替换现有的行。
	 */
	public void fetchEntryRows(int startRowIndex, int rowCount) {
		DynamicObject root = getRootEntity();
		// Without a root entity or a row type nothing is recorded or loaded.
		if (root == null || dynamicObjectType == null) {
			return;
		}
		// Keyed by the row type's name. Example: fetchEntryRows(50, 20) records start 50 and size
		// 20, leaving the row count as it was.
		EntryInfo info = root.getDataEntityState().getEntryInfos().computeIfAbsent(dynamicObjectType.getName(),
				k -> new EntryInfo());
		info.setStartRowIndex(startRowIndex);
		info.setPageSize(rowCount);
		if (entryRowsLoader != null) {
			// Cleared first so the batch replaces the current rows; addAll then reparents the new
			// rows.
			clear();
			addAll(entryRowsLoader.apply(startRowIndex, rowCount));
		}
	}
}
