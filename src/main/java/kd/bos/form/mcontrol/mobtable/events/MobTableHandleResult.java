/*
 * Holds the result of packaging one mobile table page: one row-data entry per row, plus optional
 * formatting info.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

/**
 * 移动表格数据包装结果：行数据与格式信息
 */
public class MobTableHandleResult {

    /**
     * Starts as an empty mutable list, so rows can be added without a null check; the setter
     * stores the caller's own list, not a copy.
     */
    private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
    /**
     * Stays null until a setter runs.
     */
    private Map<String, Object> fmtInfo;

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> mobTableRowDataList) {
        this.mobTableRowDataList = mobTableRowDataList;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }

    public void setFmtInfo(Map<String, Object> fmtInfo) {
        this.fmtInfo = fmtInfo;
    }
}
