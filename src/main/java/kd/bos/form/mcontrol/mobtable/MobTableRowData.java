/*
 * One mobile table row: ordered values keyed by column, plus a separate map for related
 * properties.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 移动表格一行数据：按列标识存值，另带币别等关联属性数据
 */
public class MobTableRowData {

    /**
     * getValue returns null both for a missing key and for a stored null, so MobTableModel falls
     * back to cpropMap in either case.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Starts empty; setCpropMap replaces the map itself.
     */
    private Map<String, Object> cpropMap = new HashMap<>();

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    public Object getValue(String fieldKey) {
        return values.get(fieldKey);
    }

    public Map<String, Object> getCpropMap() {
        return cpropMap;
    }

    public void setCpropMap(Map<String, Object> cpropMap) {
        this.cpropMap = cpropMap;
    }
}
