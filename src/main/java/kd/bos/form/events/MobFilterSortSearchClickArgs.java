/*
 * Script-visible wrapper that forwards mobile filter and sort search calls to a SearchClickEvent.
 * Getters and setters read and change the shared event directly, so filters added through here are
 * seen by anyone holding the same event. Unlike FilterContainerSearchClickArgs, it exposes no
 * entry, filter model or fast-filter methods. It also forwards a null compare type without
 * checking it.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class MobFilterSortSearchClickArgs {

	/**
	 * Every delegating method uses this field directly, so a null event causes a
	 * NullPointerException on the first call.
	 */
	SearchClickEvent searchClickEvent;

	@KSMethod
	public SearchClickEvent getSearchClickEvent() {
		return searchClickEvent;
	}

	@KSMethod
	public void setSearchClickEvent(SearchClickEvent searchClickEvent) {
		this.searchClickEvent = searchClickEvent;
	}

	@KSMethod
	public List<QFilter> getFastQFilters() {
		return searchClickEvent.getFastQFilters();
	}

	@KSMethod
	public Map<String, List<Object>> getCurrentCommonFilter() {
		return searchClickEvent.getCurrentCommonFilter();
	}

	@KSMethod
	public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
		searchClickEvent.setCurrentCommonFilter(currentCommonFilter);
	}

	@KSMethod
	public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
		return searchClickEvent.getFilterValues();
	}

	@KSMethod
	public void setFilterValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
		searchClickEvent.setFilterValues(filterValues);
	}

	/**
	 * 获取过滤信息返回给后台去加载列表。
	 */
	@KSMethod
	public FilterParameter getFilterParameter() {
		return searchClickEvent.getFilterParameter();
	}

	@KSMethod
	public void setFilterParameter(FilterParameter filterParameter) {
		searchClickEvent.setFilterParameter(filterParameter);
	}

	@KSMethod
	public Object getFilterValue(String fieldName) {
		return searchClickEvent.getFilterValue(fieldName);
	}

	@KSMethod
	@Deprecated
	public QFilter getQFilter(String fieldName) {
		return searchClickEvent.getQFilter(fieldName);
	}

	@KSMethod
	public void addConstFilter(String fieldName, CompareTypeEnum compareTypeId) {
		// compareTypeId is forwarded even when null; the container variant drops such calls
		// instead.
		searchClickEvent.addConstFilter(fieldName, compareTypeId);}

	@KSMethod
	public void addFilter(String fieldName, CompareTypeEnum compareTypeId, Object... values) {
		// The values varargs array is passed on unchanged, with no null check on compareTypeId.
		searchClickEvent.addFilter(fieldName, compareTypeId, values);
	}

	/**
	 * Stores the event as given; the setter can replace it later.
	 */
	public MobFilterSortSearchClickArgs(SearchClickEvent searchClickEvent) {
		super();
		this.searchClickEvent = searchClickEvent;
	}

}
