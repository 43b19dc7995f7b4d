/*
 * Serializable set of form settings: caption, plugin list, binder-map flag, encoding, bound entity
 * id and F7 list form id. CoreShowFormHelper reads the caption and F7 list form id from the cached
 * list form config. Plugins start as an empty list that setPlugins replaces without copying.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

/**
 * 表单配置：标题、插件、是否有绑定关系表、设计器内容的编码方式
 */
public class FormConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private LocaleString caption;

	private List<Plugin> plugins = new ArrayList<>();

	/**
	 * False by default, meaning no binder map until set.
	 */
	private boolean hasBinderMap;

	private String kdEncoding;

	private String entityTypeId;

	private String f7ListFormId;

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	/** 表单绑定的实体标识 */
	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	/** 作为 F7 打开时使用的列表表单，空则用默认列表 */
	public String getF7ListFormId() {
		return f7ListFormId;
	}

	public void setF7ListFormId(String f7ListFormId) {
		this.f7ListFormId = f7ListFormId;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<Plugin> plugins) {
		this.plugins = plugins;
	}

	public boolean isHasBinderMap() {
		return hasBinderMap;
	}

	public void setHasBinderMap(boolean hasBinderMap) {
		this.hasBinderMap = hasBinderMap;
	}

	/** 设计器回传内容的编码方式，如 "base64"；其它值不解码 */
	public String getKdEncoding() {
		return kdEncoding;
	}

	public void setKdEncoding(String kdEncoding) {
		this.kdEncoding = kdEncoding;
	}
}
