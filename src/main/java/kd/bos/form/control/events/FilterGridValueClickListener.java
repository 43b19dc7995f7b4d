/*
 * Listener for filter grid value clicks; it has no default body and must be implemented.
 */
package kd.bos.form.control.events;

/**
 * 过滤表格值单元格点击监听。
 */
public interface FilterGridValueClickListener {

	void filterGridValueClick(FilterGridValueClickEvent evt);
}
