/*
 * Lists the supported languages as locale-style constant names.
 */
package kd.bos.lang;

/**
 * 语言。
 */
public enum Lang {
	zh_CN, zh_TW, en_US, ES
}
