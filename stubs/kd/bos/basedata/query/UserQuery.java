// Stand-in for the user directory lookup: open ids of users held in memory.
package kd.bos.basedata.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserQuery {

	private static final Map<String, String> OPEN_IDS = new ConcurrentHashMap<>();

	/** Maps a user's open id (e.g. from a mobile directory) to the user id. */
	public static void registerOpenId(String openId, long userId) {
		OPEN_IDS.put(openId, String.valueOf(userId));
	}

	/** The user id of an open id, or null when no user has it. */
	public static String getUserID(String openId) {
		return openId == null ? null : OPEN_IDS.get(openId);
	}
}
