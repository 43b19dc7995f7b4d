/*
 * Carries one call of a basedata control plugin. The control, the list show parameter and the call
 * source are fixed when the event is constructed, and the plugin's extra filters collect in a list
 * that is created with the event.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料控制策略插件的事件：插件读取列表参数，把追加的过滤条件放入 getQfilters()。
 */
public class BaseDataCustomControllerEvent {

	private Control control;
	private ListShowParameter listShowParameter;
	private BasedataControllerSourceEnum sourceEnum;
	/**
	 * Starts empty and has no setter, so every plugin adds to this same list and a reader never
	 * sees null.
	 */
	private List<QFilter> qfilters = new ArrayList<>();

	public BaseDataCustomControllerEvent(Control control, ListShowParameter listShowParameter,
			BasedataControllerSourceEnum sourceEnum) {
		this.control = control;
		this.listShowParameter = listShowParameter;
		this.sourceEnum = sourceEnum;
	}

	public Control getControl() {
		return control;
	}

	public ListShowParameter getListShowParameter() {
		return listShowParameter;
	}

	public BasedataControllerSourceEnum getSourceEnum() {
		return sourceEnum;
	}

	/** 插件追加的过滤条件（可直接添加），不为 null。 */
	public List<QFilter> getQfilters() {
		return qfilters;
	}
}
