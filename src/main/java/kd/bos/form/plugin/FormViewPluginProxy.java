/*
 * Keeps plugins in registration order and passes form events on to each of them.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeFieldPostBackEvent;

/**
 * 界面的插件代理：按注册顺序把界面事件转给各插件
 */
public class FormViewPluginProxy {

	private final List<IFormPlugin> plugins = new ArrayList<>();

	public void registerPlugin(IFormPlugin plugin) {
		plugins.add(plugin);
	}

	public List<IFormPlugin> getPlugins() {
		// Returns the live list, so adding to it registers plugins directly.
		return plugins;
	}

	/** 每个插件都收到事件，任一插件取消即不赋值 */
	public void fireBeforeFieldPostBack(BeforeFieldPostBackEvent e) {
		// The loop does not stop when a plugin cancels, so every plugin still receives the event.
		for (IFormPlugin plugin : plugins) {
			plugin.beforeFieldPostBack(e);
		}
	}
}
