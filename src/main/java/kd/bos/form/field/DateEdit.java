package kd.bos.form.field;

import kd.bos.script.annotations.KSObject;

/**
 * 日期字段（不含时间、不按时区转换）
 */
@KSObject
public class DateEdit extends DateTimeEdit {
}
