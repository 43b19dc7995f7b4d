/*
 * Bundles one user's number, currency, date and time formats into a single holder. Each of the
 * four parts starts as a freshly built default instance, so a new object can be read without null
 * checks. The setters store whatever they are given, null included, in place of that default.
 */
package kd.bos.entity.format;

/**
 * 一个用户的格式设置：数字、金额、日期、时间
 */
public class FormatObject {

	private NumberFormatObject numberFormat = new NumberFormatObject();
	private CurrencyFormatObject currencyFormat = new CurrencyFormatObject();
	private DateFormatObject dateFormat = new DateFormatObject();
	private TimeFormatObject timeFormat = new TimeFormatObject();

	public NumberFormatObject getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormatObject numberFormat) {
		this.numberFormat = numberFormat;
	}

	public CurrencyFormatObject getCurrencyFormat() {
		return currencyFormat;
	}

	public void setCurrencyFormat(CurrencyFormatObject currencyFormat) {
		this.currencyFormat = currencyFormat;
	}

	public DateFormatObject getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormatObject dateFormat) {
		this.dateFormat = dateFormat;
	}

	public TimeFormatObject getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(TimeFormatObject timeFormat) {
		this.timeFormat = timeFormat;
	}
}
