package kd.bos.form.control.events;

/**
 * 过滤表格 F7 点击监听。
 */
public interface FilterGridF7ClickListener {

	void filterGridF7Click(FilterGridF7ClickEvent evt);
}
