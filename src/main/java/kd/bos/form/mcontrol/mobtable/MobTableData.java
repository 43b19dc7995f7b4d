/*
 * Plain holder for a mobile table's row payload and its format info.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.HashMap;
import java.util.Map;

/**
 * 移动表格数据：行数据 {dataindex, rowcount, rows} 与格式信息
 */
public class MobTableData {

    /**
     * Both maps start empty, so the getters return null only after a setter is passed null.
     */
    private Map<String, Object> data = new HashMap<>();
    private Map<String, Object> fmtInfo = new HashMap<>();

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }

    public void setFmtInfo(Map<String, Object> fmtInfo) {
        this.fmtInfo = fmtInfo;
    }
}
