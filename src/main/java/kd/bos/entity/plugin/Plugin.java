/*
 * Registration entry for one plugin class.
 */
package kd.bos.entity.plugin;

/**
 * 插件注册项：实现类名、是否启用、是否运行时动态加入的插件。
 */
public class Plugin {

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String className;
	/**
	 * New entries start enabled and not dynamic until told otherwise.
	 */
	private boolean enabled = true;
	private boolean dynamicPlugin;

	public Plugin(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDynamicPlugin() {
		return dynamicPlugin;
	}

	public void setDynamicPlugin(boolean dynamicPlugin) {
		this.dynamicPlugin = dynamicPlugin;
	}
}
