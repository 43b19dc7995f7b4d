/*
 * Adds nothing to LocaleString; only the type differs, which instanceof can test.
 */
package kd.bos.dataentity.entity;

/**
 * 从数据库读出的多语言字段值（各语言的文本）。
 */
public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}
}
