/*
 * Callback with a single method that receives the event for creating a mobile table data provider.
 */
package kd.bos.form.mcontrol.mobtable.events;

/**
 * 创建移动表格数据提供者监听
 */
public interface IMobTableDataProviderListener {

    void createMobTableDataProvider(MobTableDataProviderEvent event);
}
