/*
 * Minimal logging contract with info, warning, and several error forms.
 */
package kd.bos.logging;

/**
 * 日志接口。
 */
public interface Log {

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(String msg, Throwable t);

	/** 消息按 String.format 与参数格式化。 */
	void error(String format, Object... args);

	void error(Throwable t);
}
