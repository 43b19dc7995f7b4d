// Stand-in for the parameter service: bill, system and user option parameters held in memory, set by the host.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.param.constant.UserParaType;

public class ParameterReader {

	private static final Map<String, DynamicObject> BILL = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Object>> SYSTEM = new ConcurrentHashMap<>();
	private static final Map<String, DynamicObject> USER_OPTION = new ConcurrentHashMap<>();

	private static String systemKey(String appId, long orgId, String viewType) {
		return appId + "|" + orgId + "|" + viewType;
	}

	private static String userOptionKey(long userId, String formId, String tpl, UserParaType type, String entryId) {
		return userId + "|" + formId + "|" + tpl + "|" + type + "|" + entryId;
	}

	/** Sets the bill parameter object of a form (null removes it). */
	public static void setBillParameter(String formId, DynamicObject parameter) {
		if (parameter == null) {
			BILL.remove(formId);
		} else {
			BILL.put(formId, parameter);
		}
	}

	/** Sets the system parameters of an app in an org and view type. */
	public static void setSystemParameter(String appId, long orgId, String viewType, Map<String, Object> values) {
		SYSTEM.put(systemKey(appId, orgId, viewType), new HashMap<>(values));
	}

	/** Sets a user's option parameter object for a form, template and entry. */
	public static void setUserOptionParameter(long userId, String formId, String tpl, UserParaType type, String entryId,
			DynamicObject parameter) {
		USER_OPTION.put(userOptionKey(userId, formId, tpl, type, entryId), parameter);
	}

	/** The bill parameter object of a form, or null. */
	public static DynamicObject getBillParameter(String formId) {
		return formId == null ? null : BILL.get(formId);
	}

	/** The system parameters of the app, org and view type; empty when none are set. */
	public static Map<String, Object> loadSystemParameterFromCache(AppParam param) {
		Map<String, Object> values = SYSTEM.get(systemKey(param.getAppId(), param.getOrgId(), param.getViewType()));
		return values == null ? new HashMap<>() : new HashMap<>(values);
	}

	/** The user's option parameter object, or null. */
	public static DynamicObject getUserOptionParameter(long userId, String formId, String tpl, UserParaType type,
			String entryId) {
		return USER_OPTION.get(userOptionKey(userId, formId, tpl, type, entryId));
	}
}
