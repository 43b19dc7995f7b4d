/*
 * FilterRow falls back to AND when no value is given.
 */
package kd.bos.entity.filter;

/**
 * 过滤行与下一行之间的逻辑关系。
 */
public enum LogicOperate {
	AND, OR
}
