/*
 * Message kinds whose toString returns the client action name, not the constant name; for example,
 * Error gives showErrMsg.
 */
package kd.bos.form;

/**
 * 消息的种类；名称（toString）即客户端接收该种消息的指令名
 */
public enum MessageType {
	Notice("ShowNotificationMsg"), Advise("ShowWarnningMsg"), Error("showErrMsg"), Confirm("showConfirm");

	private final String action;

	MessageType(String action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return action;
	}
}
