/*
 * Declares three message levels in the order FatalError, Error, Warning.
 */
package kd.bos.entity.validate;

/**
 * 校验/操作信息的级别。
 */
public enum ErrorLevel {
	FatalError, Error, Warning
}
