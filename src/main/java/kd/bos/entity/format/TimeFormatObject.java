/*
 * Carries a user's time pattern as a Jackson bean that ignores unknown keys; without a value it
 * uses 24-hour hours, minutes and seconds.
 */
package kd.bos.entity.format;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 用户的时间格式（SimpleDateFormat 模式）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeFormatObject {

	private String timeFormat = "HH:mm:ss";

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}
}
