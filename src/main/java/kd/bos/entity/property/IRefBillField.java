/*
 * Common view of bill-referencing fields, implemented here by RefBillProp.
 */
package kd.bos.entity.property;

/**
 * 引用单据的字段。
 */
public interface IRefBillField {

	String getName();

	/** 被引用单据的实体标识。 */
	String getBillEntityId();
}
