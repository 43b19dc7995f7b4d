/*
 * Callback with a single method that receives the column list before mobile table columns are
 * created.
 */
package kd.bos.form.mcontrol.mobtable.events;

/**
 * 创建移动表格列前事件监听
 */
public interface IBeforeCreateMobTableColumnsListener {

    void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
