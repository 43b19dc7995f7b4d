/*
 * Business exception that either takes a ready message or has KDException format one from an
 * ErrorCode and arguments.
 */
package kd.bos.exception;

/**
 * 业务异常：消息直接展示给用户。
 */
public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}
}
