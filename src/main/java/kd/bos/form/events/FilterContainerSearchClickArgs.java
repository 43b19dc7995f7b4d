/*
 * Script-visible wrapper around a SearchClickEvent for a filter container search. Every method
 * except the event getter and setter passes its call straight to the wrapped event, or to its
 * filter model. Reads and writes therefore act on that one shared event object, and any filters
 * added here become part of the same search. addConstFilter and addFilter ignore calls whose
 * compare type is null; addFastFilter forwards its arguments without any such check.
 */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 用于二开扩展FilterContainerSearchClick查询事件
 */
@KSObject
@SdkPublic
public class FilterContainerSearchClickArgs {

    /**
     * Target of every delegated call; if it is null, those calls throw NullPointerException.
     */
    SearchClickEvent searchClickEvent;

    /**
     * 得到searchClickEvent对象 <br>
     * 参考SearchClickEvent开放的方法
     * 
     * @return
     **/
    @KSMethod
    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /**
     * Replacing the event redirects all later delegated reads and writes to the new object.
     */
    @KSMethod
    public void setSearchClickEvent(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    /**
     * 得到过滤器解析而得的QFilter的集合
     * 
     * @return
     */
    @KSMethod
    public List<QFilter> getFastQFilters() {
        return searchClickEvent.getFastQFilters();
    }

    /**
     * 得到下拉快过滤的清单
     */
    @KSMethod
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return searchClickEvent.getCurrentCommonFilter();
    }

    @KSMethod
    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        searchClickEvent.setCurrentCommonFilter(currentCommonFilter);
    }

    /**
     * 得到普通过滤值
     * 
     * @return
     */
    @KSMethod
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    @KSMethod
    public void setFilterValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        searchClickEvent.setFilterValues(filterValues);
    }

    /**
     * 得到触发查询时的分录元数据名称, 主数据则返回null
     * 
     * @return
     */
    @KSMethod
    public String getEntryEntity() {
        return searchClickEvent.getEntryEntity();
    }

    /**
     * 获取过滤模型对象
     */
    @KSMethod
    public IFilterModel getFilterModel() {
        return searchClickEvent.getFilterModel();
    }

    @KSMethod
    public FilterParameter getFilterParameter() {
        return searchClickEvent.getFilterParameter();
    }

    @KSMethod
    public void setFilterParameter(FilterParameter filterParameter) {
        searchClickEvent.setFilterParameter(filterParameter);
    }

    /**
     * 获取过滤器值
     * 
     * @param fieldName
     *            字段名称
     * @return 字段对应过滤器的值
     */
    @KSMethod
    public Object getFilterValue(String fieldName) {
        return searchClickEvent.getFilterValue(fieldName);
    }

    /**
     * 获取qfilter
     * 
     * @param fieldName
     *            字段名称
     * 
     */
    @KSMethod
    @Deprecated
    public QFilter getQFilter(String fieldName) {
        return searchClickEvent.getQFilter(fieldName);
    }

    /**
     * 获取过滤模型中选中的主组织
     */
    @KSMethod
    public List<Long> getSelectMainOrgIds() {
        // Goes through getFilterModel, so it fails with a NullPointerException if the event
        // returns no filter model.
        return this.getFilterModel().getSelectedMainOrgIds();
    }

    @KSMethod
    public void addConstFilter(String fieldName, CompareTypeEnum compareTypeId) {
        // A null compare type makes the call do nothing, without any error.
        if (compareTypeId != null) {
            searchClickEvent.addConstFilter(fieldName, compareTypeId);
        }

    }

    @KSMethod
    public void addFilter(String fieldName, CompareTypeEnum compareTypeId, Object... values) {
        // Same null guard as addConstFilter; the values are forwarded as the same varargs array.
        if (compareTypeId != null) {
            searchClickEvent.addFilter(fieldName, compareTypeId, values);
        }
    }

    @KSMethod
    public void addFastFilter(String fieldName, String value) {
        searchClickEvent.addFastFilter(fieldName, value);
    }

    /**
     * 获取普通过滤条件区域的自定义值
     * 
     * @return
     */
    @KSMethod
    public List<Map<String, List<Object>>> getFastFilterValues() {
        return searchClickEvent.getFastFilterValues();
    }

    /**
     * Holds the given event as is, with no null check.
     */
    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super();
        this.searchClickEvent = searchClickEvent;
    }

}
