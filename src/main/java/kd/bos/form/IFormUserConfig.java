/*
 * Loads the current user's personal interface setting stored under a setting key.
 */
package kd.bos.form;

import kd.bos.entity.userconfig.UserConfig;

/**
 * 当前用户的界面个性化设置
 */
public interface IFormUserConfig {

	UserConfig loadUserConfig(String settingKey);
}
