/*
 * Describes one pending client control call by control key, method name and arguments.
 */
package kd.bos.form;

/**
 * 一条待发往客户端的控件方法调用
 */
public interface ICallParameter {

	String getkey();

	String getmethodname();

	Object[] getargs();
}
