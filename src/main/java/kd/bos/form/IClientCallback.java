/*
 * Callback invoked with the result once a client-side method has run.
 */
package kd.bos.form;

/**
 * 客户端方法执行后的回调
 */
public interface IClientCallback {

	void afterCallClientMethod(ClientMethodResult ret);
}
