/*
 * Default mobile table model, filled through setters before getData runs. If a data provider is
 * set, getData returns that provider's data. Otherwise getData builds args, lets listeners replace
 * the default package handler, loads the page rows and turns the handler result into rows. It then
 * builds a key-to-position index and lays every row out in that order.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * 移动表格默认数据模型（MobTable 按类名创建）：
 * 有数据提供者时由它提供数据，否则用包装处理器（默认 MobTablePackageDataHandler，插件可替换）读取分录行并生成行数据与格式信息。
 * 行数据按 MobTable 下发的列顺序排列：rk、fseq、各列标识，其后是关联属性（如币别）。
 */
public class MobTableModel implements IMobTableModel {

    private String entityId;
    private String entryKey;
    private String entityTypeId;
    private Object pkId;
    private MobTable control;
    private List<MobTableColumn> mobTableColumns = new ArrayList<>();
    /**
     * When set, getData delegates fully and every other field is ignored.
     */
    private IMobTableModel mobTableDataProvider;
    private List<IMobTablePackageDataHandlerListener> mobTablePackageDataListeners = new ArrayList<>();

    @Override
    public MobTableData getData() {
        if (mobTableDataProvider != null) {
            return mobTableDataProvider.getData();
        }
        MobTablePackageDataHandlerArgs args = new MobTablePackageDataHandlerArgs();
        args.setPkId(pkId);
        args.setEntryKey(entryKey);
        args.setEntityTypeId(entityTypeId);
        args.setMobTableColumns(mobTableColumns);
        // Without a control, the handler gets a null view.
        args.setView(control == null ? null : control.getView());
        // Each call starts with a new default handler. Listeners run in list order and may replace
        // it, so the last one that sets a handler decides which is used.
        args.setMobTablePackageDataHandler(new MobTablePackageDataHandler());
        for (IMobTablePackageDataHandlerListener listener : mobTablePackageDataListeners) {
            listener.createMobTablePackageDataHandler(args);
        }
        IMobTablePackageDataHandler handler = args.getMobTablePackageDataHandler();
        // Page data is stored on the args before handleData runs, so handleData can read it there.
        args.setPageData(handler.getData(args));
        MobTableHandleResult result = handler.handleData(args);

        // Maps each key to its position in every row: rk is 0, fseq is 1 and columns follow.
        // putIfAbsent keeps a repeated key at its first position, so columns [a, b, a] plus a
        // cprop cur give {rk:0, fseq:1, a:2, b:3, cur:4}.
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        dataIndex.put("rk", 0);
        dataIndex.put("fseq", 1);
        for (MobTableColumn col : mobTableColumns) {
            dataIndex.putIfAbsent(col.getFieldKey(), dataIndex.size());
        }
        for (MobTableRowData rowData : result.getMobTableRowDataList()) {
            // cprop keys are collected from every row, so a row that lacks a key another row has
            // still gets a cell for it.
            for (String cprop : rowData.getCpropMap().keySet()) {
                dataIndex.putIfAbsent(cprop, dataIndex.size());
            }
        }
        List<List<Object>> rows = new ArrayList<>();
        for (MobTableRowData rowData : result.getMobTableRowDataList()) {
            List<Object> row = new ArrayList<>(dataIndex.size());
            for (String key : dataIndex.keySet()) {
                Object value = rowData.getValue(key);
                // A row value wins; the cprop value fills the cell only when the row value is null
                // or missing.
                row.add(value == null ? rowData.getCpropMap().get(key) : value);
            }
            rows.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("dataindex", dataIndex);
        // rowcount equals the number of rows the handler returned.
        data.put("rowcount", rows.size());
        data.put("rows", rows);
        MobTableData mobTableData = new MobTableData();
        mobTableData.setData(data);
        // The format info is passed on exactly as the handler produced it.
        mobTableData.setFmtInfo(result.getFmtInfo());
        return mobTableData;
    }

    @Override
    public void setMobTableDataProvider(IMobTableModel mobTableDataProvider) {
        this.mobTableDataProvider = mobTableDataProvider;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setControl(MobTable control) {
        this.control = control;
    }

    public void setMobTableColumns(List<MobTableColumn> mobTableColumns) {
        this.mobTableColumns = mobTableColumns;
    }

    /**
     * Replaces the whole listener list instead of adding to it.
     */
    public void setMobTablePackageDataListeners(List<IMobTablePackageDataHandlerListener> mobTablePackageDataListeners) {
        this.mobTablePackageDataListeners = mobTablePackageDataListeners;
    }
}
