package kd.bos.entity.property;

/**
 * 字段属性：显示值与过滤控件类型。
 */
public interface IFieldHandle {

	/** 本字段在给定数据包上的显示值（多语言文本取当前语言，引用字段取被引用数据的显示属性）。 */
	Object getBasePropDisplayValue(Object dataEntity);

	/** 过滤条件里使用的控件类型，如 "text"、"number"、"date"、"basedata"。 */
	String getFilterControlType();
}
