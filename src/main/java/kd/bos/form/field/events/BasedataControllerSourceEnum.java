package kd.bos.form.field.events;

/**
 * 基础资料控制策略插件被调用的来源。
 */
public enum BasedataControllerSourceEnum {
	/** 公共过滤（常用过滤下拉）。 */
	COMMON
}
