/*
 * Plugin listener that receives a signature callback event from the client.
 */
package kd.bos.form;

/**
 * 客户端签名结果的插件监听
 */
public interface SignCallbackLisenter {

	void signCallback(SignCallbackEvent e);
}
