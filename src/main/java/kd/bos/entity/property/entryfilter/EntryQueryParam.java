/*
 * Holds the filter items, sort items and default filter rows for server-side entry filtering and
 * sorting. Each setter copies the given list into a new ArrayList, and null gives an empty list.
 * needFilterAndSort reports whether any of the three lists is non-empty.
 */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 分录的服务端过滤、排序参数。过滤项与排序项列表不为 null，取到的是本参数自己的列表，可直接修改。
 */
public class EntryQueryParam {

	private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
	private List<EntrySortItemInfo> sortItems = new ArrayList<>();
	private List<SimpleFilterRow> defaultFilterRows = new ArrayList<>();

	public List<EntryFilterItemInfo> getFilterItems() {
		return filterItems;
	}

	public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
		// The copy means later changes to the caller's list do not reach this parameter, while the
		// getter hands out this copy for direct edits.
		this.filterItems = filterItems == null ? new ArrayList<>() : new ArrayList<>(filterItems);
	}

	public List<EntrySortItemInfo> getSortItems() {
		return sortItems;
	}

	public void setSortItems(List<EntrySortItemInfo> sortItems) {
		this.sortItems = sortItems == null ? new ArrayList<>() : new ArrayList<>(sortItems);
	}

	/** 默认过滤行（过滤容器的常用条件），与过滤项同时生效 */
	public List<SimpleFilterRow> getDefaultFilterRows() {
		return defaultFilterRows;
	}

	public void setDefaultFilterRows(List<SimpleFilterRow> defaultFilterRows) {
		this.defaultFilterRows = defaultFilterRows == null ? new ArrayList<>() : new ArrayList<>(defaultFilterRows);
	}

	/** 是否有任何过滤或排序 */
	public boolean needFilterAndSort() {
		// Example: no filter items and no sort items but one default filter row still returns
		// true.
		return !filterItems.isEmpty() || !sortItems.isEmpty() || !defaultFilterRows.isEmpty();
	}
}
