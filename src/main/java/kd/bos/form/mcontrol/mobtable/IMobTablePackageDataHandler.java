/*
 * Pluggable steps that turn entry rows into mobile table data. MobTableModel calls getData first
 * and stores its result on the args, then calls handleData.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

/**
 * 移动表格数据包装处理：取分录行、生成行数据与格式信息
 */
public interface IMobTablePackageDataHandler {

    /**
     * MobTableModel puts the rows returned here back on the args as page data before handleData
     * runs.
     */
    DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args);

    /**
     * The result gives MobTableModel both the row data list and the format info.
     */
    MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);

    Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args);
}
