/*
 * Mutable, serializable parameters for opening a form: identifiers, caption, title and right
 * flags, status, custom params, open style, close callback, form config and extra plugin names.
 * Several accessors keep values non-null. Custom params and open style replace null with fresh
 * objects, and the form config is created lazily on first get.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * 打开界面的参数
 */
public class FormShowParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String formId;

	private String pageId;

	private String appId;

	private String caption;

	/**
	 * The title is shown unless this is turned off.
	 */
	private boolean showTitle = true;

	private boolean hasRight;

	private String settingKey;

	/**
	 * Forms open in ADDNEW status unless another status is set.
	 */
	private OperationStatus status = OperationStatus.ADDNEW;

	private Map<String, Object> customParams = new HashMap<>();

	private OpenStyle openStyle = new OpenStyle();

	private CloseCallBack closeCallBack;

	private FormConfig formConfig;

	private List<String> custPlugins = new ArrayList<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	/** 用户个性化设置的标识，未设置时取表单标识 */
	public String getSettingKey() {
		// Example: with formId "demo" and no setting key this returns "demo"; once a key is set,
		// the key wins.
		return settingKey == null ? formId : settingKey;
	}

	public void setSettingKey(String settingKey) {
		this.settingKey = settingKey;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public Object getCustomParam(String key) {
		// Returns null both for a missing key and for a key mapped to null.
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		// Null becomes a fresh empty map so getCustomParam and setCustomParam never hit a null
		// map.
		this.customParams = customParams == null ? new HashMap<>() : customParams;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		// Null becomes a default OpenStyle, so callers can chain getOpenStyle() without a check.
		this.openStyle = openStyle == null ? new OpenStyle() : openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/** 表单配置，未设置时为空配置 */
	public FormConfig getFormConfig() {
		// The created config is kept, so later changes to it persist; after setFormConfig(null) a
		// fresh one is made on the next get.
		if (formConfig == null) {
			formConfig = new FormConfig();
		}
		return formConfig;
	}

	public void setFormConfig(FormConfig formConfig) {
		this.formConfig = formConfig;
	}

	/** 动态追加的插件类名 */
	public void addCustPlugin(String className) {
		// Null and duplicate names are ignored here, so each class name added this way appears
		// once, in insertion order.
		if (className != null && !custPlugins.contains(className)) {
			custPlugins.add(className);
		}
	}

	public List<String> getCustPlugins() {
		return custPlugins;
	}
}
