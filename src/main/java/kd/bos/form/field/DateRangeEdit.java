/*
 * Date range control that stores the key of the start date field as a simple designer property;
 * the key is null until it is set.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSObject;

/**
 * 日期范围字段：一个控件绑定开始、结束两个日期属性，格式取开始日期属性的
 */
@KSObject
public class DateRangeEdit extends FieldEdit {
	private String startDateFieldKey;

	@SimplePropertyAttribute
	public String getStartDateFieldKey() {
		return this.startDateFieldKey;
	}

	public void setStartDateFieldKey(String startDateFieldKey) {
		this.startDateFieldKey = startDateFieldKey;
	}
}
