/*
 * Read-only view of one operation message: its text and its severity level.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 操作过程中产生的一条信息。
 */
public interface IOperateInfo {

	String getMessage();

	ErrorLevel getLevel();
}
