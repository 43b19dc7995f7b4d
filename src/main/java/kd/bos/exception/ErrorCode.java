/*
 * Serializable pair of a code and a String.format template, read by KDException.formatMessage.
 * toString joins them as "code: message", e.g. "bos.nullError: %s".
 */
package kd.bos.exception;

import java.io.Serializable;

/**
 * 错误码：编码与消息模板（String.format 格式）。
 */
public class ErrorCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
