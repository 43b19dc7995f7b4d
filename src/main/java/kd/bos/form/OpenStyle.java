/*
 * Holds how a form is to be opened and turns that into the config map sent to the client. It keeps
 * two show types. setShowType always updates the client show type but leaves the server-side show
 * type unchanged for InCurrentForm, so the client can be told to open in the current form while
 * the other value keeps its previous mode. getConfig reads the client show type plus only those
 * optional settings that are set or that differ from their defaults.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Contains the opening style of the form, control the way the form be opened and parameters. 
 */
@KSObject
@SdkPublic
public class OpenStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	private ShowType showType = ShowType.Default;
	private String targetKey;
	private String cacheId;
	private StyleCss inlineStyleCss;
	private FloatingDirection floatingDirection;
	private boolean noSwitchFocus = false ;
	// show type sent to the client; may differ from showType for InCurrentForm
	private ShowType clientShowType = ShowType.Default;
	/**
	 * Defaults to true; getConfig emits it only when it is false.
	 */
	private boolean placeholder = true;

	@SimplePropertyAttribute
	@DefaultValueAttribute("true")
	public boolean isPlaceholder() {
		return this.placeholder;
	}

	public void setPlaceholder(boolean placeholder) {
		this.placeholder = placeholder;
	}

	@KSMethod
	@SimplePropertyAttribute
	public FloatingDirection getFloatingDirection() {
		return floatingDirection;
	}

	public void setFloatingDirection(FloatingDirection floatingDirection) {
		this.floatingDirection = floatingDirection;
	}

	/**
	 * 弹窗打开后不切换默认焦点
	 * @return
	 */
	@SimplePropertyAttribute(name = "NoSwitchFocus")
	@DefaultValueAttribute("false")
	public boolean isNoSwitchFocus() {
		return noSwitchFocus;
	}

	/**
	 * 弹窗打开后不切换默认焦点
	 * @param noSwitchFocus
	 */
	@SimplePropertyAttribute
	public void setNoSwitchFocus(boolean noSwitchFocus) {
		this.noSwitchFocus = noSwitchFocus;
	}

	/**
	 * Extra client options that getConfig copies into the config key by key.
	 */
	private Map<String, String> custParam;

	@KSMethod
	@SimplePropertyAttribute
	public Map<String, String> getCustParam(){
		return custParam;
	}

	@KSMethod
	public void setCustParam(Map<String, String> custParam){
		this.custParam = custParam;
	}
	public OpenStyle() {
		// Goes through setShowType so that both show types start as Default.
		setShowType(ShowType.Default);
	}

	/**
	 * Getting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * RobotAutoFloat = 12,
	 * @return
	 */
	@KSMethod
	public ShowType getShowType() {
		return showType;
	}

	/**
	 * Setting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * RobotAutoFloat = 12,
	 * @param value
	 */
	@KSMethod
	public void setShowType(ShowType value) {
		// For example, setShowType(Modal) followed by setShowType(InCurrentForm) leaves showType
		// at Modal and clientShowType at InCurrentForm.
		this.clientShowType = value;
		if (value != ShowType.InCurrentForm) {
			this.showType = value;
		}
	}
	
	/**
	 * Getting the opening style integer value.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * RobotAutoFloat = 12,
	 * @return
	 */
	@SdkInternal
	@SimplePropertyAttribute
	@KSMethod
	public int getShowTypeValue() {
		// Throws NullPointerException if showType was set to null or to a number that forValue
		// does not map.
		return this.showType.getValue();
	}
	
	/**
	 * Setting the opening style integer value.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * RobotAutoFloat = 12,
	 * @param showTypeValue
	 */
	@SdkInternal
	public void setShowTypeValue(int showTypeValue) {
		// Only the server-side show type changes here, and forValue yields null for a number with
		// no constant, such as 2.
		this.showType = ShowType.forValue(showTypeValue);
	}

	/**
	 * Getting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * @return
	 */
	@SdkInternal
	@KSMethod
	public ShowType getClientShowType() {
		return this.clientShowType;
	}

	/**
	 * Setting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * @param value
	 */
	@SdkInternal
	public void setClientShowType(ShowType value) {
		this.clientShowType = value;
	}
	
	/**
	 * Getting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * @return
	 */
	@SdkInternal
	@SimplePropertyAttribute
	@KSMethod
	public int getClientShowTypeValue() {
		return this.clientShowType.getValue();
	}

	/**
	 * Setting the opening style.
	 * Default = 0,
	 * NewTabPage = 1,
	 * InContainer = 3,
	 * Floating = 4,
	 * NonModal = 5,
	 * Modal = 6,
	 * MainNewTabPage = 7,
	 * InCurrentForm = 8,
	 * FloatingAutoHide = 9,
	 * NewWindow = 10,
	 * IFrame = 11,
	 * @param clientShowTypeValue
	 */
	@SdkInternal
	public void setClientShowTypeValue(int clientShowTypeValue) {
		this.clientShowType = ShowType.forValue(clientShowTypeValue);
	}

	/**
	 * Getting target key, in lower case.
	 * @return
	 */
	@KSMethod
	@SimplePropertyAttribute
	public String getTargetKey() {
		// Null or empty keys are returned unchanged and all others come back lower-cased, while
		// getConfig sends the key in its stored casing.
		String actual = this.targetKey;
		if (!StringUtils.isEmpty(this.targetKey)) {
			actual = this.targetKey.toLowerCase();
		}
		return actual;
	}

	/**
	 * Setting target key.
	 * @param value
	 */
	@KSMethod
	public void setTargetKey(String value) {
		this.targetKey = value;
	}

	/**
	 * Getting cache id of form.
	 * @return
	 */
	@KSMethod
	@SimplePropertyAttribute
	public String getCacheId() {
		return this.cacheId;
	}

	/**
	 * Setting cache id of form.
	 * @param value
	 */
	@KSMethod
	public void setCacheId(String value) {
		this.cacheId = value;
	}

	@ComplexPropertyAttribute
	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss value) {
		this.inlineStyleCss = value;
	}
	
	@SdkInternal
	public Map<String, Object> getConfig() {
		Map<String, Object> config = new HashMap<String, Object>();
		// Sends the client show type, so InCurrentForm reaches the client even when showType holds
		// another mode.
		config.put("showType", getClientShowType().getValue());
		if (StringUtils.isNotBlank(this.targetKey)) {
			config.put("targetKey", this.targetKey);
		}
		if (StringUtils.isNotBlank(this.cacheId)) {
			config.put("cacheId", this.cacheId);
		}
		// Custom entries are written after showType, targetKey and cacheId, so they replace those
		// on equal keys. They can in turn be replaced by direction, noSwitchFocus or placeholder.
		if (this.custParam != null) {
			for (Iterator<Map.Entry<String, String>> it = this.custParam.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				config.put(entry.getKey(), entry.getValue());
			}
		}
		if(floatingDirection != null){
			config.put("direction", floatingDirection.getValue());
		}

		// Both flags are written only when they differ from their defaults, so a default style
		// yields just showType.
		if(isNoSwitchFocus()){
			config.put("noSwitchFocus", noSwitchFocus);
		}

		if(!isPlaceholder()){
			config.put("placeholder", isPlaceholder());
		}

		return config;
	}
}
