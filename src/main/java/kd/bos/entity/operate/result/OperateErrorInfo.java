/*
 * Mutable bean form of an operation message.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 操作的错误或校验信息。
 */
public class OperateErrorInfo implements IOperateInfo {

	private String message;
	/**
	 * Severity defaults to Error, so a message whose level is never set counts as an error.
	 */
	private ErrorLevel level = ErrorLevel.Error;

	public OperateErrorInfo() {
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public ErrorLevel getLevel() {
		return level;
	}

	public void setLevel(ErrorLevel level) {
		this.level = level;
	}
}
