/*
 * Carries the inputs of a base data lookup: the base data type, the search and display field
 * lists, a full-text search key, a start and limit window, and a map of field positions. The sort
 * order and the list show parameter are set after construction, and the default sort flag is
 * deprecated.
 */
package kd.bos.filter.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.list.ListShowParameter;

/** 查找基础资料参数对象 */
public class QueryLookUpdataParameter {

	/** dt对象 */
	private BasedataEntityType dt;
	/** 查询字段 */
	private List<String> searchFields;
	/** 显示字段 */
	private List<String> showFields;
	/** 查询关键字，匹配的基础资料值 */
	private String fullSearchKey;
	/** 从第多少条数据开始 */
	private int start;
	/** 查多少条数据 */
	private int limit;
	private boolean defaultSort;
	/**
	 * The constructor does not set it, so it stays null until setSortOrder is called.
	 */
	private String sortOrder;
	/** 存放所有字段索引，hashmap存放 ,列头表格中的字段顺序 */
	private Map<String, Integer> fieldsIndexMap = new HashMap<>();

	private ListShowParameter para;

	/**
	 * The given map replaces the empty map made at declaration, so a null argument leaves
	 * getFieldsIndexMap returning null.
	 */
	public QueryLookUpdataParameter(BasedataEntityType dt, List<String> searchFields, List<String> showFields, String fullSearchKey, int start,int limit,Map<String, Integer> fieldsIndexMap) {
		this.dt = dt;
		this.searchFields = searchFields;
		this.showFields = showFields;
		this.fullSearchKey = fullSearchKey;
		this.start = start;
		this.limit = limit;
		this.fieldsIndexMap=fieldsIndexMap;
	}
	
	@Deprecated
	public void setDefaultSort(boolean defaultSort) {
		this.defaultSort = defaultSort;
	}

	public ListShowParameter getPara() {
		return para;
	}

	public void setPara(ListShowParameter para) {
		this.para = para;
	}

	public Map<String, Integer> getFieldsIndexMap() {
		return fieldsIndexMap;
	}

	public BasedataEntityType getDt() {
		return dt;
	}

	public List<String> getSearchFields() {
		return searchFields;
	}

	public List<String> getShowFields() {
		return showFields;
	}

	public String getFullSearchKey() {
		return fullSearchKey;
	}

	public int getStart() {
		return start;
	}

	public int getLimit() {
		return limit;
	}
	@Deprecated
	public boolean isDefaultSort() {
		return defaultSort;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

}
