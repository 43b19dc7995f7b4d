/*
 * Plugin contract that BasedataHelper creates by class name; implementations change the event they
 * are passed.
 */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * 基础资料控制策略插件：为基础资料查询追加过滤条件。
 */
public interface IBasedataController {

	void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event);
}
