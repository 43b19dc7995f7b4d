/*
 * Names the two kinds of format: plain number and currency.
 */
package kd.bos.entity.format;

public enum FormatTypes {
	Number, Currency
}
