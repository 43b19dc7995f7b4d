/*
 * Date-time field holding java.util.Date values, plus the settings that steer their time-zone
 * conversion.
 */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.service.InteTimeZone;

/**
 * 日期时间字段：时区转换方式（{@link InteTimeZone.TransType} 的值）与决定组织时区的组织字段。
 */
public class DateTimeProp extends FieldProp {

	/**
	 * Defaults to 0 when unset; holds a TransType code as a plain int.
	 */
	private int timeZoneTransType;
	private String relateOrg;

	public DateTimeProp(String name) {
		super(name, Date.class);
	}

	public int getTimeZoneTransType() {
		return timeZoneTransType;
	}

	public void setTimeZoneTransType(int timeZoneTransType) {
		this.timeZoneTransType = timeZoneTransType;
	}

	/** 按组织时区转换时取时区的组织字段名。 */
	public String getRelateOrg() {
		return relateOrg;
	}

	public void setRelateOrg(String relateOrg) {
		this.relateOrg = relateOrg;
	}

	/** 组织的时区。 */
	public InteTimeZone getTimeZone(long orgId) {
		// Looks the zone up by organisation id alone; relateOrg is not consulted here.
		return InteTimeZone.getOrgTimeZone(orgId);
	}

	@Override
	public String getFilterControlType() {
		return "datetime";
	}
}
