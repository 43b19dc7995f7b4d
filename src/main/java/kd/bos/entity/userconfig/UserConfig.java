/*
 * Mutable holder for one user setting's JSON text; no parsing is done here.
 */
package kd.bos.entity.userconfig;

/**
 * 用户个性化设置：一个设置键下的设置内容（JSON）
 */
public class UserConfig {

	private String setting;

	public String getSetting() {
		return setting;
	}

	public void setSetting(String setting) {
		this.setting = setting;
	}
}
