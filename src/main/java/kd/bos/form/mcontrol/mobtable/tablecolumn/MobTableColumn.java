/*
 * Defines a mobile table column bound to an entry field and builds the column map sent to the
 * client, starting from optional PC column metadata.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.control.Control;

/**
 * 移动表格列：列标识即控件标识，绑定分录字段 mobTableField；可带上 PC 端分录列的元数据
 */
public class MobTableColumn extends Control {

    private String mobTableField;
    private Map<String, Object> columnMeta;

    @SimplePropertyAttribute
    public String getMobTableField() {
        return mobTableField;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    /**
     * The data index is the control key, not mobTableField.
     */
    public String getFieldKey() {
        return getKey();
    }

    public void setColumnMeta(Map<String, Object> columnMeta) {
        this.columnMeta = columnMeta;
    }

    /**
     * 生成下发前端的列：PC 端列元数据（若有）加上本列的数据索引
     */
    public Map<String, Object> createColumn() {
        // Copies the metadata, so adding dataIndex never changes the stored map. For example,
        // metadata {width:100, dataIndex:x} on control key amt gives {width:100, dataIndex:amt}.
        Map<String, Object> col = columnMeta == null ? new HashMap<>() : new HashMap<>(columnMeta);
        col.put("dataIndex", getFieldKey());
        return col;
    }
}
