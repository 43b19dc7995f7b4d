/*
 * Static factory for a blank mobile table row; it cannot be instantiated.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * 生成移动表格行数据模板：行标识、序号和每列的空值
 */
public class MobTableRowBuilder {

    private MobTableRowBuilder() {
    }

    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> mobTableColumns) {
        MobTableRowData rowData = new MobTableRowData();
        // rk is the zero-based index as a string and fseq is one-based, so index 0 gives "0" and
        // 1.
        rowData.setValue("rk", String.valueOf(index));
        rowData.setValue("fseq", index + 1);
        for (MobTableColumn col : mobTableColumns) {
            // Every column key is set to null up front, so each column already has a slot in the
            // row.
            rowData.setValue(col.getFieldKey(), null);
        }
        return rowData;
    }
}
