/*
 * Server side of a script code editor control. Editor requests (configuration, GPT configuration,
 * debug protocol and generic actions) are wrapped in a KingScriptEditorEvent carrying a key and a
 * parameter map. That event goes to every registered listener in registration order. requestModule
 * asks a pooled script engine for module types and sends the client the matching script paths.
 * Text is read from the control's decoded view state, and setText pushes new text to the client
 * property "v" and posts it back.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.KingScriptEditorEvent;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.utils.KDEncodeUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;

/**
 *
 *	King Script Edit 控件
 *
 */
@KSObject
@SdkPublic
public class KingScriptEdit extends Control {
	
	/**
	 * Each module type returned by the engine is appended directly to this prefix before being
	 * sent to the client.
	 */
	private static final String api = "/serverscript/getScript.do?path=";
	// 获取代码编辑器GPT配置
	private static final String GET_CODEEDITOR_GPT_CONFIG = "getCodeEditorGptConfig";
	// 获取codeeditor配置项
	private static final String GET_CODEEDITOR_CONFIG = "getCodeEditorConfig";
	// 发送代码编辑器的调试协议
	private static final String SEND_CODE_EDITOR_DEBUG_PROTOCOL = "sendCodeEditorDebugProtocol";
	
	
	private List<KingScriptEditorListener> scriptEditorListeners = new ArrayList<KingScriptEditorListener>();
	
	
	/**
	 * 添加代码编辑器监听器
	 */
	public void addScriptEditorListener(KingScriptEditorListener listener) {
		scriptEditorListeners.add(listener);
	}
	
	@SdkInternal
	public void getCodeEditorConfig() {
		if ( scriptEditorListeners != null) {
			KingScriptEditorEvent e = new KingScriptEditorEvent();
			e.setKey(GET_CODEEDITOR_CONFIG);
			// An empty map is passed so listeners always get a non-null parameter.
			e.setParam(new HashMap<>(0));
			for (KingScriptEditorListener l : scriptEditorListeners) {
				l.codeEditorAction(e);
			}
		}
	}

	@SdkInternal
	public void getCodeEditorGptConfig() {
		if ( scriptEditorListeners != null) {
			KingScriptEditorEvent e = new KingScriptEditorEvent();
			e.setKey(GET_CODEEDITOR_GPT_CONFIG);
			e.setParam(new HashMap<>(0));
			for (KingScriptEditorListener l : scriptEditorListeners) {
				l.codeEditorAction(e);
			}
		}
	}
	
	@SdkInternal
	public void codeEditorAction(String key, Map<String, Object> param) {
		if ( scriptEditorListeners != null) {
			KingScriptEditorEvent e = new KingScriptEditorEvent();
			e.setKey(key);
			e.setParam(param);
			for (KingScriptEditorListener l : scriptEditorListeners) {
				l.codeEditorAction(e);
			}
		}
	}
	
	@SdkInternal
	public void requestModule(Map<String, Object> args) {
		// Null, empty or missing "modules" input returns without any reply to the client.
		if (args == null || args.isEmpty() || !args.containsKey("modules")) {
			return;
		}
		List<String> modules = (List<String>) args.get("modules");
		List<String> moduleTypes = null;
		try {
			// The engine is closed by try-with-resources as soon as the module types have been
			// listed.
			try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
				moduleTypes = engine.listModuleTypes(modules.toArray(new String[modules.size()]));
			}
		} catch (EnginePoolNotReadyException e) {
			this.getView().showTipNotification(
					String.format(ResManager.loadKDString("脚本引擎池正在初始化，请稍候再试。(%s)", "KingScriptEdit_0",
							"bos-form-metadata"), e.getMessage()));
		} catch (ScriptException e) {
			this.getView()
					.showTipNotification(String.format(ResManager.loadKDString("脚本引擎获取失败:%s", "KingScriptEdit_1",
							"bos-form-metadata"), e.getMessage()));
		}
		List<String> pathList = new ArrayList<>(10);
		// Module types are turned into paths in the engine's order; for example, type "x" becomes
		// the api prefix followed by "x".
		if (moduleTypes != null) {
			moduleTypes.forEach(path -> pathList.add(api + path));
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "setCodeEditorModules", pathList);
	}

	/**
	 * 发送codeeditor debug协议
	 */
	@SdkInternal
	public void sendCodeEditorDebugProtocol(Map<String, Object> args) {
		if ( scriptEditorListeners != null) {
			KingScriptEditorEvent e = new KingScriptEditorEvent();
			e.setKey(SEND_CODE_EDITOR_DEBUG_PROTOCOL);
			e.setParam(args);
			for (KingScriptEditorListener l : scriptEditorListeners) {
				l.codeEditorAction(e);
			}
		}
	}
	
	@KSMethod
	public String getText() {
		// The text comes from this control's view state, decoded with KDEncodeUtil.
		return getTextByKey("v");
	}
	@KSMethod
	public String getSelectionText() {
		return getTextByKey("selection");
	}
	private String getTextByKey(String key) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		// 获取viewstate，然后转码：客户端回传各属性（v 全部文本、selection 选中文本），setText 回传的是文本本身
		Object state = proxy.getViewState(getKey());
		String content = (String) (state instanceof Map ? ((Map<?, ?>) state).get(key) : state);
		return KDEncodeUtil.kdDecoding(content);
	}
	@SdkInternal
	@Override
	public void postBack(Object postValue) {
		super.postBack(postValue);
	}
	private String getPostDataKey(){
		return this.getKey() + "_pd";
	}
	
	
	@KSMethod
	public void setText(String text) {
		IClientViewProxy proxy = view.getService(IClientViewProxy.class);
		// Sets the client property "v" and also posts the same text back under this control's key.
		proxy.setFieldProperty(this.getKey(), "v", text);
		proxy.postBack(this.getKey(), text);
	}
	
}
