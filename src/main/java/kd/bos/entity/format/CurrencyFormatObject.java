/*
 * Adds a currency symbol to the number format settings. The symbol defaults to an empty string, so
 * currency formatting adds no prefix until one is set.
 */
package kd.bos.entity.format;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户的金额格式：数字格式加货币符号；最少小数位即金额精度
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrencyFormatObject extends NumberFormatObject {

	private String currencySymbols = "";

	public String getCurrencySymbols() {
		return currencySymbols;
	}

	public void setCurrencySymbols(String currencySymbols) {
		this.currencySymbols = currencySymbols;
	}
}
