/*
 * State shared with plugins before a filter grid opens a basedata F7. The entity, multi-select
 * flag, use org, row index and cancel flag can be changed; the prop key, field name and values
 * cannot. Filters live in two lists: the grid's own list, which can be edited in place, and a
 * custom list that only addCustomQFilter fills. getMergeQFilters joins the two lists.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 过滤表格打开基础资料 F7 前的事件：插件可取消、改实体、单选/多选、使用组织、自定义参数及追加过滤条件。
 */
public class BeforeFilterF7SelectEvent {

	private String refEntityId;
	private String refPropKey;
	private boolean multi;
	private String fieldName;
	/**
	 * The array is kept by reference, so changing its elements changes what getValues returns.
	 */
	private Object[] values;
	private List<QFilter> qfilters;
	private List<QFilter> customQFilters = new ArrayList<>();
	private Map<String, Object> customParams = new HashMap<>();
	/**
	 * Null until setUseOrgId is called.
	 */
	private Long useOrgId;
	/**
	 * Zero unless setRowIndex is called.
	 */
	private int rowIndex;
	private boolean cancel;

	public BeforeFilterF7SelectEvent(String refEntityId, String refPropKey, boolean multi, String fieldName,
			Object[] values, List<QFilter> qfilters) {
		this.refEntityId = refEntityId;
		this.refPropKey = refPropKey;
		this.multi = multi;
		this.fieldName = fieldName;
		this.values = values;
		// A null filter list becomes an empty list, so getQfilters and getMergeQFilters never meet
		// null.
		this.qfilters = qfilters == null ? new ArrayList<>() : qfilters;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public void setRefEntityId(String refEntityId) {
		this.refEntityId = refEntityId;
	}

	public String getRefPropKey() {
		return refPropKey;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object[] getValues() {
		return values;
	}

	/** 过滤表格给出的过滤条件（可直接增删）。 */
	public List<QFilter> getQfilters() {
		return qfilters;
	}

	/** 插件追加过滤条件。 */
	public void addCustomQFilter(QFilter qFilter) {
		this.customQFilters.add(qFilter);
	}

	/** 过滤表格的条件加上插件追加的条件。 */
	public List<QFilter> getMergeQFilters() {
		// A new list is built on every call, with grid filters first and then custom ones in the
		// order they were added. Two grid filters and one custom filter give three entries, and
		// editing the result changes neither source list.
		List<QFilter> merged = new ArrayList<>(qfilters);
		merged.addAll(customQFilters);
		return merged;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public Long getUseOrgId() {
		return useOrgId;
	}

	public void setUseOrgId(Long useOrgId) {
		this.useOrgId = useOrgId;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
