// Stand-in for the user settings store: one setting text per user and setting key, held in memory.
package kd.bos.userconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.userconfig.UserConfig;

public class UserConfigQuery {

	private static final Map<String, String> STORE = new ConcurrentHashMap<>();

	private static String key(long userId, String settingKey) {
		return userId + "|" + settingKey;
	}

	/** Stores a user's setting under a key; a null setting removes it. */
	public static void saveUserConfig(long userId, String settingKey, String setting) {
		if (setting == null) {
			STORE.remove(key(userId, settingKey));
		} else {
			STORE.put(key(userId, settingKey), setting);
		}
	}

	/** The user's setting under the key (setting null when none is stored). */
	public UserConfig getUserConfig(String settingKey, long userId) {
		UserConfig config = new UserConfig();
		config.setSetting(STORE.get(key(userId, settingKey)));
		return config;
	}
}
