/*
 * Turns configured plugin entries into controller instances by creating each enabled class by name
 * through TypesContainer.
 */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;

/**
 * 基础资料辅助方法。
 */
public final class BasedataHelper {

	private BasedataHelper() {
	}

	/**
	 * 按类名创建基础资料控制策略插件；未启用或没有类名的插件跳过，加载失败时抛出异常。
	 */
	public static List<IBasedataController> createPlugin(List<Plugin> plugins) {
		List<IBasedataController> controllers = new ArrayList<>();
		// A null list gives an empty, modifiable list.
		if (plugins == null) {
			return controllers;
		}
		for (Plugin plugin : plugins) {
			if (plugin == null || !plugin.isEnabled() || StringUtils.isBlank(plugin.getClassName())) {
				continue;
			}
			Object instance = TypesContainer.createInstance(plugin.getClassName());
			// Instances that do not implement IBasedataController are dropped silently. A class
			// that cannot be found or built throws from TypesContainer, which ends the whole call.
			if (instance instanceof IBasedataController) {
				controllers.add((IBasedataController) instance);
			}
		}
		return controllers;
	}
}
