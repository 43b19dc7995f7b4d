/*
 * Runtime exception whose message is built by formatMessage from an ErrorCode template and
 * arguments; a protected constructor takes a ready message instead.
 */
package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * 平台异常：带错误码，消息由错误码的模板和参数格式化而成。
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		super(formatMessage(errorCode, args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(formatMessage(errorCode, args), cause);
	}

	protected KDException(String message) {
		super(message);
	}

	static String formatMessage(ErrorCode errorCode, Object[] args) {
		if (errorCode == null) {
			// A null code gives a null message rather than an exception.
			return null;
		}
		String template = errorCode.getMessage();
		if (template == null) {
			// A code without a template uses the code text itself as the message.
			return errorCode.getCode();
		}
		if (args == null || args.length == 0) {
			// Without arguments the template is returned unformatted, so a literal "%s" stays in
			// the message.
			return template;
		}
		try {
			return String.format(template, args);
		} catch (IllegalFormatException e) {
			// A format mismatch does not propagate; the raw template is kept and each argument is
			// appended after a space, e.g. "%s: %s" with "x" gives "%s: %s x".
			StringBuilder sb = new StringBuilder(template);
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
			return sb.toString();
		}
	}
}
