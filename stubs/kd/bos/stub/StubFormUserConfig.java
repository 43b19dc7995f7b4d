// Stand-in for the host runtime's user-settings service of a view (IFormUserConfig): reads the current user's settings from the user-config store.
package kd.bos.stub;

import kd.bos.context.RequestContext;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;
import kd.bos.userconfig.UserConfigQuery;

public class StubFormUserConfig implements IFormUserConfig {

	@Override
	public UserConfig loadUserConfig(String settingKey) {
		return new UserConfigQuery().getUserConfig(settingKey, RequestContext.get().getCurrUserId());
	}
}
