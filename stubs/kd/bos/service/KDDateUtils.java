// Stand-in for the platform's date helper: the current day and time in the user's time zone (the JVM's here).
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {

	/** Today at 00:00:00.000. */
	public static Date today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date now() {
		return new Date();
	}
}
