package kd.bos.entity.datamodel;

/**
 * 触发规则的时机
 */
public enum RaiseEventType {
	/** 数据初始化（绑定）时 */
	Initialized
}
