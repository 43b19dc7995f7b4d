/*
 * Server side of the form designer control. Client requests such as click, property alias, set
 * property, key up and after-add-control are turned into events and passed to the registered
 * listeners in registration order. Commands go back to the client through
 * IClientViewProxy.invokeControlMethod, addressed by this control's key. Field deletion checks
 * references first. When a field is referenced, a modal confirmation form opens, and its close
 * callback returns to closedCallBack, which invokes doDelete. Otherwise doDelete runs at once, and
 * non-entity field keys are recorded in the page cache.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AfterAddControlEvent;
import kd.bos.form.control.events.AfterAddControlListener;
import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntByEntityItemEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.form.control.events.KeyPressArgs;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.control.events.ShortCutKeyListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * 表单设计器控件
 */
@KSObject
public class FormDesigner extends Control implements ICloseCallBack {

	// 事件请求监听器
	protected List<PropertyListener> listeners = new ArrayList<PropertyListener>();
	// 创建元数据界面元素事件
	protected List<CreateUIElemntListener> createUIElementlisteners = new ArrayList<CreateUIElemntListener>();

	/**
	 * Filled by addShortCutKeyListener; keyUp notifies these through their keyDown method.
	 */
	protected List<ShortCutKeyListener> shortCutKeyListeners = new ArrayList<ShortCutKeyListener>();

	/**
	 * Notified by afterAddControlNotify with the client's parameters wrapped in one event.
	 */
	protected List<AfterAddControlListener> afterAddControlListeners = new ArrayList<AfterAddControlListener>();

	// 删除字段确认回调
	protected static final String CALLBACK_DELETE_CONFIRM = "deleteConfirm";
	// 待删除的字段列表
	protected static final String DELETE_FILED_LIST = "deleteFiledList";
	// 被引用的属性列表
	protected static final String DELETE_FILED_REFERENCED_LIST = "deleteReferencedList";
	// 删除方法
	protected static final String DO_DELETE = "doDelete";
	// 设计器控件key
	protected static final String FROM_ITEM = "fromitem";
	/**
	 * 添加事件请求监听器
	 * 
	 * @param listener
	 *            {@link PropertyListener}
	 */
	@KSMethod
	public void addPropertyButtonClickListener(PropertyListener listener) {
		listeners.add(listener);
	}

	/**
	 * 添加创建元数据界面元素监听器
	 * 
	 * @param listener
	 *            {@link CreateUIElemntListener}
	 */
	@KSMethod
	public void addCreateUIElemntListener(CreateUIElemntListener listener) {
		createUIElementlisteners.add(listener);
	}

	public void addShortCutKeyListener(ShortCutKeyListener listener) {
		shortCutKeyListeners.add(listener);
	}

	public void addAfterAddControlListener(AfterAddControlListener listener) {
		afterAddControlListeners.add(listener);
	}

	@SuppressWarnings("unchecked")
	@KSMethod
	public void click(String itemId, String metaType, String propertyName, Map<String, Object> param) {
		// Decoding happens before the event is built, so listeners always see the plain parameter
		// map.
		param = decodePropertyValue(propertyName, param);
		PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
		fireClick(e);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> decodePropertyValue(String propertyName, Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>();
		// A payload without the kdEncodingKey entry is returned unchanged, as the same map
		// instance.
		Object value = param.get("kdEncodingKey");
		if (value == null) {
			return param;
		}
		// Only these six property names carry an encoded value; for any other name the map is
		// passed through as is, even if it holds the encoding key.
		if (!"Rules".equals(propertyName) && !"ClientRules".equals(propertyName)
				&& !"Operations".equals(propertyName)
				&& !"OperationKey".equals(propertyName)
				&& !"MustInputCondition".equals(propertyName)
				&& !"Filter".equals(propertyName)) {
			result = param;
		} else {
			// The form config's encoding type picks the handler. The decoded text is parsed as
			// JSON into a new map, which replaces the whole incoming map, so its other entries are
			// not kept.
			String type = this.getView().getFormShowParameter().getFormConfig().getKdEncoding();
			String decodeStr = DecodeHandlerFactory.getDecodeHandler(type).decode(value.toString());
			result = SerializationUtils.fromJsonString(decodeStr, Map.class);
		}
		return result;
	}

	/**
	 * 向事件请求监听器，发送通知
	 */
	@KSMethod
	public void afterSetProperty(String itemId, String metaType, String propertyName, Object value) {
		if (listeners != null) {
			Map<String, Object> param = new HashMap<>();
			// The bare value is wrapped under the "value" key, so listeners read it the same way
			// as click parameters.
			param.put("value", value);
			PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
			for (PropertyListener l : listeners) {
				l.afterSetProperty(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the delete-confirmation callback triggers deletion; its return data is read with
		// the same keys that deleteConfirm puts in as custom parameters.
		if (CALLBACK_DELETE_CONFIRM.equals(e.getActionId())) {
			Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
			// Null or empty return data deletes nothing, but the event is still forwarded to
			// listeners below.
			if (ret != null && ret.size() > 0) {
				IClientViewProxy service = e.getView().getService(IClientViewProxy.class);
				List<Map<String, Object>> deleteFieldList =(List<Map<String, Object>>) ret.get(DELETE_FILED_LIST);
				List<String> deleteFieldIds = new ArrayList<String>();
				// Only each field's id is sent to the client's doDelete.
				deleteFieldList.forEach(param -> deleteFieldIds.add((String)param.get("id")));
				String key = (String) ret.get(FROM_ITEM);
				service.invokeControlMethod(key, DO_DELETE, deleteFieldIds);
			}
		}
		// Every close callback, including the delete confirmation, is also passed on to any
		// listener that implements ICloseCallBack.
		if (listeners != null) {
			for (PropertyListener l : listeners) {
				if (l instanceof ICloseCallBack) {
					((ICloseCallBack) l).closedCallBack(e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@KSMethod
	public void getPropertyAlias(String itemId, String metaType, String propertyName, Map<String, Object> param) {
		param = decodePropertyValue(propertyName, param);
		PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
		fireGetPropertyAlias(e);
	}

	/**
	 * 根据实体项生成界面元素
	 */
	public void createUIElemntByEntityItem(Map<String, Object> item, Map<String, Object> container) {
		CreateUIElemntByEntityItemEvent e = new CreateUIElemntByEntityItemEvent(this, item, container);
		fireCreateUIElemntByEntityItem(e);
	}

	/**
	 * 根据类型生成界面元素
	 */
	public void createUIElementByType(Map<String, Object> elementType, Map<String, Object> container) {
		CreateUIByTypeEvent e = new CreateUIByTypeEvent(this, elementType, container);
		fireCreateUIByType(e);
	}

	@KSMethod
	public void deleteConfirm(List<Map<String, Object>> params) {
		//获取被引用的字段
		List<Map<String, Object>> referencedFields = getReferencedFiledList(params);
		// If any field is still referenced, the user gets a modal listing the fields and their
		// references; nothing is deleted until that form closes back here.
		if (referencedFields.size() > 0) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_deletefiled");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam(DELETE_FILED_LIST, params);
			parameter.setCustomParam(DELETE_FILED_REFERENCED_LIST, referencedFields);
			parameter.setCustomParam(FROM_ITEM, getKey());
			// Naming this class and the action id is what lets closedCallBack recognise the
			// confirmation result.
			CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), CALLBACK_DELETE_CONFIRM);
			parameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(parameter);
		} else {
			// 无引用时，非实体的字段key记入页面缓存
			Map<String, Object> firstParam = params.get(0);
			// Only the first entry's isEntity flag and key are examined.
			if (firstParam != null && firstParam.size() > 0) {
				Object isEntity = firstParam.get("isEntity");
				// The flag must be present and false to cache the key; a missing flag caches
				// nothing, and a non-Boolean value fails the cast.
				if (isEntity != null && !(Boolean)isEntity) {
					String deleteFieldKey = this.getView().getPageCache().get("deletefiledkey");
					Set<Object> cachedDeleteFields;
					// The page cache entry "deletefiledkey" holds a JSON set. It is read, extended
					// and written back, so keys build up across deletions and duplicates collapse.
					if (StringUtils.isBlank(deleteFieldKey)) {
						cachedDeleteFields = new HashSet<>();
					} else {
						cachedDeleteFields = SerializationUtils.fromJsonString(deleteFieldKey, Set.class);
					}
					cachedDeleteFields.add(firstParam.get("key"));
					this.getView().getPageCache().put("deletefiledkey", SerializationUtils.toJsonString(cachedDeleteFields));
				}
			}
			// Every field's id is sent, not only the first entry's.
			List<String> deleteFieldIds = new ArrayList<>();
			params.forEach(param -> 
				deleteFieldIds.add((String)param.get("id")));
			IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
			service.invokeControlMethod(getKey(), DO_DELETE, deleteFieldIds);
		}
	}

	private Map<String, Object> content;

	/**
	 * 解码回传的内容
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void postBack(Object value) {
		// The content is stored first, then the map and this control are handed to the decode
		// handler chosen by the form's encoding type.
		content = (Map<String, Object>) value;
		String type = this.getView().getFormShowParameter().getFormConfig().getKdEncoding();
		DecodeHandlerFactory.getDecodeHandler(type).decode(content, this);
	}

	/**
	 * 设置FormDesigenr,client set schema
	 */
	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	/**
	 * 获取content属性
	 */
	@KSMethod
	public Map<String, Object> getContent() {
		return content;
	}

	@KSMethod
	public void resetSideBar(String[] items) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The cast to Object makes the array go as a single argument instead of being spread into
		// the varargs.
		proxy.invokeControlMethod(getKey(), "resetSideBar", (Object) items);
	}

	/**
	 * 设置属性
	 */
	public void setProperty(Map<String, Object> param) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "setProperty", param);
	}

	public void keyUp(List<Integer> keys) {
		KeyPressArgs args = new KeyPressArgs(keys);
		for (ShortCutKeyListener listener : shortCutKeyListeners) {
			listener.keyDown(args);
		}
	}

	public void afterAddControlNotify(Map<String, Object> params) {
		AfterAddControlEvent event = new AfterAddControlEvent(this, params);
		for (AfterAddControlListener listener : afterAddControlListeners) {
			listener.afterAddControl(event);
		}
	}

	// 更新主窗口的界面元素以及属性
	public void createUIElement(Map<String, Object> uiElement, Map<String, Object> container) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "createUIElement", uiElement, container);
	}

	public void createEntityElement(String parentId, Map<String, Object> element) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "createEntityElement", parentId, element);
	}

	public void createEntityElement(String parentId, Map<String, Object> element, Map<String, Object> container) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "createEntityElement", parentId, element, container);
	}

	@KSMethod
	public void removeUIElements(String containerId) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "removeUIElements", containerId);
	}

	public void setProperty(List<Map<String, Object>> params) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "setProperty", params);
	}

	public void showErrors(List<Map<String, Object>> errors) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "showErrorList", (Object) errors);
	}

	@KSMethod
	public void open(String modelType, Map<String, Object> doc) {
		// Defaults to PC unless the model type starts with "Mob"; an explicit isPC entry in doc
		// overrides this and must be a non-null Boolean, or the unboxing cast throws.
		boolean isPC = !modelType.startsWith("Mob");
		if (doc.containsKey("isPC")) {
			isPC = (boolean) doc.get("isPC");
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "open", modelType, isPC, doc);
	}

	public void sendFieldProsLock(Map<String, Set<String>> fieldPropsLockList) {
		// A null or empty map sends nothing to the client.
		if (fieldPropsLockList == null || fieldPropsLockList.isEmpty()) {
			return;
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(getKey(), "lockProperty", fieldPropsLockList);
	}

	private void fireGetPropertyAlias(PropertyEvent e) {
		// Listeners run in registration order, and each sees the same event object.
		if (listeners != null) {
			for (PropertyListener l : listeners) {
				l.getPropertyAlias(e);
			}
		}
	}

	private void fireClick(PropertyEvent e) {
		if (listeners != null) {
			for (PropertyListener l : listeners) {
				l.click(e);
			}
		}
	}

	private void fireCreateUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e) {
		for (CreateUIElemntListener l : createUIElementlisteners) {
			l.createUIElemntByEntityItem(e);
		}
	}

	private void fireCreateUIByType(CreateUIByTypeEvent e) {
		for (CreateUIElemntListener l : createUIElementlisteners) {
			l.createUIByType(e);
		}
	}

	private List<Map<String, Object>> getReferencedFiledList(List<Map<String, Object>> params) {
		// Prefers the realtime metadata and falls back to "oldmetadata" when it is empty. The
		// chosen text is parsed as a JSON map and passed with the fields to MetadataService, which
		// returns the ones still referenced.
		String metadata = this.getView().getPageCache().get("realtimemetadata");
		FormDesigner designer = (FormDesigner) this.getView().getControl("subformdesigner");
		if(kd.bos.util.StringUtils.isEmpty(metadata)) {
			metadata = this.getView().getPageCache().get("oldmetadata");
		}
		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		return metadataService.getFiledReferencedList(
				SerializationUtils.fromJsonString(metadata, Map.class), params);
	}
}
