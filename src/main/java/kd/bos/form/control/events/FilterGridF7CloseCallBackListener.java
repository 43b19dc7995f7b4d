/*
 * Listener for the filter grid F7 close callback; unlike several other listeners here, it has no
 * default body and must be implemented.
 */
package kd.bos.form.control.events;

/**
 * 过滤表格 F7 关闭回调监听。
 */
public interface FilterGridF7CloseCallBackListener {

	void filterGridF7CloseCallBack(FilterGridF7CloseCallBackEvent evt);
}
