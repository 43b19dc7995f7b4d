// Stand-in for the platform's time zone record, with the org time zones set by the host.
package kd.bos.service;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class InteTimeZone {

	/** How a date-time field converts its value between time zones. */
	public enum TransType {
		/** Stored and shown as entered. */
		None(0),
		/** Shown in the user's time zone. */
		UserTimeZone(1),
		/** Shown in the time zone of the field's org. */
		OrgTimeZone(2);

		private final int value;

		TransType(int value) {
			this.value = value;
		}

		/** The type for a value, or None for an unknown one. */
		public static TransType get(int value) {
			for (TransType t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return None;
		}
	}

	private static final Map<Long, String> ORG_ZONES = new ConcurrentHashMap<>();

	private final TimeZone timeZone;

	public InteTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/** Sets the time zone (a java.util.TimeZone id, e.g. "Asia/Shanghai") of an org. */
	public static void setOrgTimeZone(long orgId, String zoneId) {
		ORG_ZONES.put(orgId, zoneId);
	}

	/** The time zone of an org; the JVM's default when the org has none. */
	public static InteTimeZone getOrgTimeZone(long orgId) {
		String id = ORG_ZONES.get(orgId);
		return new InteTimeZone(id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id));
	}

	/** E.g. "(UTC+08:00)Asia/Shanghai". */
	public String getTimeZoneDesc() {
		int offset = timeZone.getRawOffset() / 60000;
		char sign = offset < 0 ? '-' : '+';
		offset = Math.abs(offset);
		return String.format("(UTC%c%02d:%02d)%s", sign, offset / 60, offset % 60, timeZone.getID());
	}
}
