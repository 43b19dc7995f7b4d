/*
 * Supplies a mobile table's data; one model can hand the whole job to another model set as its
 * data provider.
 */
package kd.bos.form.mcontrol.mobtable;

/**
 * 移动表格数据模型：提供表格数据
 */
public interface IMobTableModel {

    MobTableData getData();

    /**
     * 设置数据提供者：设置后表格数据由它提供
     */
    void setMobTableDataProvider(IMobTableModel mobTableDataProvider);
}
