/*
 * Shared by BasedataProp and MulBasedataProp, so callers read the name and the referenced entity
 * id alike.
 */
package kd.bos.entity.property;

/**
 * 引用基础资料的字段（单选或多选）。
 */
public interface IBasedataField {

	String getName();

	/** 被引用基础资料的实体标识。 */
	String getBaseEntityId();
}
