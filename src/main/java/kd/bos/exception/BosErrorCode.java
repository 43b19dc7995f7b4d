/*
 * Constant error codes whose "%s" templates let KDException build the whole message from its
 * arguments. fieldNotExist is the one that takes two arguments.
 */
package kd.bos.exception;

/**
 * 平台通用错误码。
 */
public final class BosErrorCode {

	private BosErrorCode() {
	}

	public static final ErrorCode bOS = new ErrorCode("bos", "%s");
	public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
	public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
	public static final ErrorCode jSONParsing = new ErrorCode("bos.jSONParsing", "%s");
	public static final ErrorCode beanNotOfRequiredType = new ErrorCode("bos.beanNotOfRequiredType", "%s");
	/**
	 * With only one argument, String.format fails on this template and KDException falls back to
	 * appending the argument after the raw template.
	 */
	public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "%s: %s");
}
