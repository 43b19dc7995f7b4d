/*
 * Date-time field that keeps optional min and max date strings and, through
 * updateDateTimeRangeMeta, sends them to the client as control metadata. The setters only store
 * the values; nothing is sent until that method is called.
 */
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSObject;

/**
 * 日期时间字段，可限定可选的日期范围
 */
@KSObject
public class DateTimeEdit extends FieldEdit {
	private String minDate;
	private String maxDate;

	public void setMinDate(String minDate) {
		this.minDate = minDate;
	}

	public void setMaxDate(String maxDate) {
		this.maxDate = maxDate;
	}

	/** 把设定的日期范围发给客户端的编辑器；未设定范围时不发送 */
	public void updateDateTimeRangeMeta() {
		// Skips when both bounds are blank or there is no view; if only one bound is set, both
		// keys are still sent, the other possibly null.
		if (StringUtils.isBlank(this.minDate) && StringUtils.isBlank(this.maxDate) || getView() == null) {
			return;
		}
		Map<String, Object> meta = new HashMap<>(2);
		meta.put("minDate", this.minDate);
		meta.put("maxDate", this.maxDate);
		getView().updateControlMetadata(getKey(), meta);
	}
}
