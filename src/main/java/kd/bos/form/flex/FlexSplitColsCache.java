/*
 * Holds serializable split-column data for splitting flex-field entries: a map from primary key to
 * column list, a flat list of all split columns, and a deprecated map from flex key to data
 * indexes. Callers store a column list per key with put and read it back with get.
 * getAllSplitColumnSet turns the flat list into an ordered set, and because FlexSplitColumn
 * compares on dataIndex alone, columns sharing a dataIndex collapse into one.
 */
package kd.bos.form.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 弹性域单据分录拆分空间缓存
 */
public class FlexSplitColsCache implements Serializable {
    private static final long serialVersionUID = -3958920845583341688L;

    /**
     * 该缓存仅限于在弹性域分录拆分使用当前主键id实现的缓存方案
     **/
    private Map<Object, List<FlexSplitColumn>> basePkFlexSplitCols = new LinkedHashMap<>(20);

    /**
     * 不建议往该里面赋值
     **/
    @Deprecated
    private Map<String, LinkedHashSet<String>> flexKeyDataIndex = new LinkedHashMap<>(16);

    /**
     * 当前的所有单据的拆分列名信息
     **/
    List<FlexSplitColumn> splitColumns = new ArrayList<>(10);

    public void put(Object pkVal, List<FlexSplitColumn> splitColumns) {
        basePkFlexSplitCols.put(pkVal, splitColumns);
    }

    public List<FlexSplitColumn> get(Object pkVal) {
        return basePkFlexSplitCols.get(pkVal);
    }

    public Set<FlexSplitColumn> getAllSplitColumnSet() {
        // Builds a fresh set on each call, keeping list order and the first column for each
        // dataIndex; changes made to the returned set don't reach splitColumns.
        return new LinkedHashSet<>(this.splitColumns);
    }

    @Deprecated
    public void putFlexKeyDataIndex(String flexKey, LinkedHashSet<String> dataIndex) {
        this.flexKeyDataIndex.put(flexKey, dataIndex);
    }

    public Map<Object, List<FlexSplitColumn>> getBasePkFlexSplitCols() {
        return basePkFlexSplitCols;
    }

    public void setBasePkFlexSplitCols(Map<Object, List<FlexSplitColumn>> basePkFlexSplitCols) {
        this.basePkFlexSplitCols = basePkFlexSplitCols;
    }

    @Deprecated
    public Map<String, LinkedHashSet<String>> getFlexKeyDataIndex() {
        return flexKeyDataIndex;
    }

    @Deprecated
    public void setFlexKeyDataIndex(Map<String, LinkedHashSet<String>> flexKeyDataIndex) {
        this.flexKeyDataIndex = flexKeyDataIndex;
    }

    public List<FlexSplitColumn> getSplitColumns() {
        return splitColumns;
    }

    public void setSplitColumns(List<FlexSplitColumn> splitColumns) {
        this.splitColumns = splitColumns;
    }
}
