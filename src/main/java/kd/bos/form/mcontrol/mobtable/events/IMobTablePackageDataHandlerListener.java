/*
 * Callback with a single method, called once for each mobile table data load before the package
 * handler is used.
 */
package kd.bos.form.mcontrol.mobtable.events;

/**
 * 移动表格数据包装处理监听：可通过 args.setMobTablePackageDataHandler 替换处理器
 */
public interface IMobTablePackageDataHandlerListener {

    void createMobTablePackageDataHandler(MobTablePackageDataHandlerArgs args);
}
