/*
 * Holds one date pattern, defaulting to yyyy-MM-dd. Unknown JSON properties are ignored when
 * deserializing.
 */
package kd.bos.entity.format;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户的日期格式（SimpleDateFormat 模式）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DateFormatObject {

	private String dateFormat = "yyyy-MM-dd";

	public DateFormatObject() {
	}

	public DateFormatObject(String dateFormat) {
		// The given pattern is stored as is, so passing null replaces the default with null.
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
