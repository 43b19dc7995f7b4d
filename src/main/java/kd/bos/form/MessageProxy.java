/*
 * Collects pop-up messages for a form view and passes them to the client through the view's
 * IClientViewProxy. It also pushes picked base data or referenced bill values into a client
 * control. Notices, warnings, errors and confirms each go into their own list of maps. The add
 * methods only append, while each show method appends and then registers that whole list as a
 * client action, so entries added earlier are shown along with it. sendToAction registers every
 * non-empty list at once, and the static helpers build a map of field name, client type, row
 * index, values and ids and invoke a named method on a control.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ErrorLevel;

public class MessageProxy {
	/**
	 * Each list holds one map per message, in the order added; nothing here clears the lists, so a
	 * later show call or sendToAction sends everything added so far.
	 */
	List<Map<String, Object>> noticeMessageListMap;
	List<Map<String, Object>> warningMessageListMap;
	List<Map<String, Object>> errorMessageListMap;
	List<Map<String, Object>> confirmMessageListMap;
	IFormView formView;
	IClientViewProxy viewProxy;

	private final static String TITLE = "title", OPTION = "option", ID = "id", MSG = "msg";

	public MessageProxy(IFormView formView) {
		noticeMessageListMap = new ArrayList<Map<String, Object>>();
		warningMessageListMap = new ArrayList<Map<String, Object>>();
		errorMessageListMap = new ArrayList<Map<String, Object>>();
		confirmMessageListMap = new ArrayList<Map<String, Object>>();

		this.formView = formView;
		// The client proxy is looked up once, and every action added by this instance goes through
		// it.
		this.viewProxy = this.formView.getService(IClientViewProxy.class);

	}

	/**
	 * Show notice with the title and the message.
	 * 
	 * @param title
	 *            the title of notice.
	 * @param message
	 *            the message of notice.
	 */
	public void showNotice(String title, Object message) {

		this.addNotice(null, title, message);
		// Passes the full notice list, not just this notice, under the Notice message type name.
		this.viewProxy.addAction(MessageType.Notice.toString(), this.noticeMessageListMap);

	}

	/**
	 * add a notice with a given title and message.
	 * 
	 * @param title
	 * @param message
	 */
	public void addNotice(String title, Object message) {

		this.addNotice(null, title, message);

	}

	/**
	 * add a notice with a given id, title and message.
	 * 
	 * @param id
	 * @param title
	 * @param message
	 */
	public void addNotice(Object id, String title, Object message) {
		Map<String, Object> noticeMessageMap = new HashMap<>();
		// A null id is replaced by a fresh Uuid16 string, so every notice map has an id key.
		noticeMessageMap.put(ID, id == null ? Uuid16.create().toString() : id);
		noticeMessageMap.put(TITLE, title);
		noticeMessageMap.put(MSG, message);
		noticeMessageMap.put(OPTION, MessageBoxOptions.None);
		this.noticeMessageListMap.add(noticeMessageMap);

	}

	/**
	 * Warning with the title and the message.
	 * @param title
	 *            the title of notice.
	 * @param message
	 *            the message of notice.
	 * @param errorLevel
	 *            the level of warning.
	 */
	public void showWarning(String title, Object message, ErrorLevel errorLevel) {
		this.addWarning(title, message, errorLevel);
		this.viewProxy.addAction(MessageType.Advise.toString(), this.warningMessageListMap);

	}

	public void addWarning(String title, Object message, ErrorLevel errorLevel) {

		this.addWarning(null, title, message, errorLevel);

	}

	public void addWarning(Object id, String title, Object message, ErrorLevel errorLevel) {
		Map<String, Object> warningMessageMap = new HashMap<>();
		warningMessageMap.put(ID, id == null ? Uuid16.create().toString() : id);
		warningMessageMap.put(TITLE, title);
		warningMessageMap.put(MSG, message);
		warningMessageMap.put(OPTION, MessageBoxOptions.None);
		// Warnings carry the error level under msgType on top of the same keys a notice has.
		warningMessageMap.put("msgType", errorLevel);
		this.warningMessageListMap.add(warningMessageMap);

	}

	/**
	 * Show error with the title and the message.
	 * 
	 * @param title
	 *            the title of notice.
	 * @param message
	 *            the message of notice.
	 */
	public void showError(String title, Object message) {

		this.addError(title, message);
		this.viewProxy.addAction(MessageType.Error.toString(), this.errorMessageListMap);
	}

	public void addError(String title, Object message) {

		this.addError(null, title, message);

	}

	public void addError(Object id, String title, Object message) {
		Map<String, Object> errorMessageMap = new HashMap<>();
		errorMessageMap.put(ID, id == null ? Uuid16.create().toString() : id);
		// Error maps use the errorTitle and errorInfo keys instead of title and msg.
		errorMessageMap.put("errorTitle", title);
		errorMessageMap.put("errorInfo", message);
		errorMessageMap.put(OPTION, MessageBoxOptions.None);
		this.errorMessageListMap.add(errorMessageMap);
	}

	/**
	 * Show confirm box with the given title, message and button options.
	 *
	 * @param title
	 * @param message
	 * @param messageBoxOptions
	 */
	public void showConfirm(String title, Object message, MessageBoxOptions messageBoxOptions) {

		this.addConfirm(title, message, messageBoxOptions);
		this.viewProxy.addAction(MessageType.Confirm.toString(), this.confirmMessageListMap);

	}

	public void addConfirm(String title, Object message, MessageBoxOptions messageBoxOptions) {
		Map<String, Object> confirmMessageMap = new HashMap<>();
		confirmMessageMap.put(TITLE, title);
		confirmMessageMap.put(MSG, message);
		// Confirms carry the caller's button options, whereas the other kinds always use
		// MessageBoxOptions.None, and they have no id key.
		confirmMessageMap.put(OPTION, messageBoxOptions);

		this.confirmMessageListMap.add(confirmMessageMap);

	}

	/**
	 * Uses the same action names as the MessageType names used by the show methods. A list
	 * already sent by a show method is sent again here if it is still non-empty.
	 */
	public void sendToAction() {
		if (!this.noticeMessageListMap.isEmpty()) {
			this.viewProxy.addAction("ShowNotificationMsg", this.noticeMessageListMap);
		}
		if (!this.warningMessageListMap.isEmpty()) {
			this.viewProxy.addAction("ShowWarnningMsg", this.warningMessageListMap);
		}
		if (!this.errorMessageListMap.isEmpty()) {
			this.viewProxy.addAction("showErrMsg", this.errorMessageListMap);
		}
		if (!this.confirmMessageListMap.isEmpty()) {
			this.viewProxy.addAction("showConfirm", this.confirmMessageListMap);
		}
	}

	public static void sendBaseDataSetValueAction(String key, String fieldKey, String fieldName,
			BasedataEntityType entityType, ListSelectedRowCollection rows, IFormView formView, int clientType,
			int rowIndex, String clientMethodName) {

		IClientViewProxy viewProxy = formView.getService(IClientViewProxy.class);
		Map<String, Object> clientMeta = new HashMap<>();
		List<String> ids;
		clientMeta.put("fieldName", fieldName);
		clientMeta.put("clientType", clientType);
		clientMeta.put("rowIndex", rowIndex);

		// For setCommonF7Value the selected primary keys, as strings, serve as both value and id,
		// and no data is loaded. Any other method name loads the field values through
		// SimpleBaseData.
		if ("setCommonF7Value".equals(clientMethodName)) {
			ids = Arrays.stream(rows.getPrimaryKeyValues()).map(Object::toString)
					.collect(Collectors.toList());
			clientMeta.put("value", ids);
			clientMeta.put("id", ids);
		} else {
			SimpleBaseData simpleBaseData = SimpleBaseData.loadSimpleBaseData(entityType, rows, fieldKey);
			clientMeta.put("value", simpleBaseData.getValues());
			clientMeta.put("id", simpleBaseData.getIds());

		}

		viewProxy.invokeControlMethod(key, clientMethodName, clientMeta);

	}

	/**
	 * Collects the string values of property from the loaded objects. When the property lives in
	 * an entry, only entry rows whose "pk_entryPk" key appears in pList are read; for example,
	 * object 100 with entry row 7 matches "100_7".
	 */
	private static List<Object> setNormalFieldValue(IDataEntityProperty property, BasedataEntityType entityType,
			List<String> pList, Map<Object, DynamicObject> mapObjects) {

		List<Object> values = new ArrayList<>();
		if (property != null) {
			for (DynamicObject dataEntity : mapObjects.values()) {
				if (property.getParent() instanceof EntryType) {

					DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity
							.get(property.getParent().getName());

					for (DynamicObject dynamicObject : dynamicObjectCollection) {
						if (pList.contains(dataEntity.getPkValue() + "_" + dynamicObject.getPkValue())) {
							setPropertyValue(property, values, dynamicObject);
						}
					}
				} else {
					setPropertyValue(property, values, dataEntity);

				}
			}
		}

		return values;
	}

	/**
	 * Values are stored as strings, a null value as an empty string, so each object keeps its place
	 * beside its id.
	 */
	private static void setPropertyValue(IDataEntityProperty property, List<Object> values, DynamicObject dataEntity) {
		Object value = property.getValue(dataEntity);
		values.add(value == null ? "" : value.toString());
	}

	public static void sendRefBillSetValueAction(String key, String fieldKey, String fieldName,
			BillEntityType entityType, ListSelectedRowCollection rows, IFormView formView, int clientType, int rowIndex,
			String clientMethodName) {
		IClientViewProxy viewProxy = formView.getService(IClientViewProxy.class);
		List<Object> pkValues = new ArrayList<>();
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				pkValues.add(row.getPrimaryKeyValue());
			}
		}

		// Ids come from the objects actually loaded, so a key that fails to load produces no id.
		Map<Object, DynamicObject> mapObjects = formView.getModel().loadReferenceDataBatch(entityType,
				pkValues.toArray(new Object[0]));
		List<String> ids = new ArrayList<>(10);

		for (DynamicObject dataEntity : mapObjects.values()) {
			ids.add(dataEntity.getPkValue().toString());
		}

		// If fieldKey names no property of the bill, the bill number property is read instead.
		IDataEntityProperty property = entityType.findProperty(fieldKey);
		if (property == null) {

			property = entityType.getProperty(entityType.getBillNo());
		}
		List<Object> values = new ArrayList<>();
		if (property != null) {
			for (DynamicObject dataEntity : mapObjects.values()) {
				setPropertyValue(property, values, dataEntity);
			}
		}

		Map<String, Object> clientMeta = new HashMap<>();

		clientMeta.put("fieldName", fieldName);
		clientMeta.put("clientType", clientType);
		clientMeta.put("rowIndex", rowIndex);
		// An empty value or id list is left out of the map rather than sent empty.
		if (!values.isEmpty()) {
			clientMeta.put("value", values);
		}
		if (!ids.isEmpty()) {
			clientMeta.put("id", ids);
		}

		viewProxy.invokeControlMethod(key, clientMethodName, clientMeta);
	}

	/**
	 * Sends the caller's ids and values as given, even when null or empty, without loading
	 * anything.
	 */
	public static void sendBaseDataSetValueAction(String key, String fieldName, IFormView formView, int clientType,
			int rowIndex, String clientMethodName, List<String> ids, List<Object> values) {
		IClientViewProxy viewProxy = formView.getService(IClientViewProxy.class);
		Map<String, Object> clientMeta = new HashMap<>();

		clientMeta.put("fieldName", fieldName);
		clientMeta.put("clientType", clientType);
		clientMeta.put("rowIndex", rowIndex);
		clientMeta.put("value", values);
		clientMeta.put("id", ids);

		viewProxy.invokeControlMethod(key, clientMethodName, clientMeta);
	}

}
