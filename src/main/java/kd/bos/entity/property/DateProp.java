/*
 * Date-only variant of DateTimeProp that filters with the date control.
 */
package kd.bos.entity.property;

/**
 * 日期字段（不含时间）。
 */
public class DateProp extends DateTimeProp {

	public DateProp(String name) {
		super(name);
	}

	@Override
	public String getFilterControlType() {
		return "date";
	}
}
