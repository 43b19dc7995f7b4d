/*
 * Handles the close of a custom interaction page. It reads the pending confirmation callback and
 * the sponsor from the page cache and records the reply under that sponsor in the confirm result.
 * It then runs the confirmed operation again with all of the callback's options. Both cache
 * entries are cleared on every close of this action, answered or not, so a later close does not
 * reuse them.
 */
package kd.bos.form.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 自定义交互界面关闭后的处理：记下发起方的答复，带着确认结果重新执行被确认的操作
 * （InteractionHandler 按类名登记本类为关闭回调）。
 */
public class InteractionCallBackHandler implements ICloseCallBack {

	private static final String CACHE_CALLBACK = "ConfirmCallBackListener.interactionhandler";

	private static final String CACHE_SPONSOR = "Interactionsponore";

	private static final String CONFIRM_RESULT = "interactionconfirmresult";

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Close actions other than this one are ignored.
		if (!"interactionhandler".equals(e.getActionId())) {
			return;
		}
		IFormView view = e.getView();
		IPageCache cache = view.getService(IPageCache.class);
		String callBackJson = cache.get(CACHE_CALLBACK);
		String sponsor = cache.get(CACHE_SPONSOR);
		// Removed before the checks below, so an abandoned interaction leaves no entries behind.
		cache.remove(CACHE_CALLBACK);
		cache.remove(CACHE_SPONSOR);
		// 未返回答复即关闭：视为放弃，不再执行操作
		if (StringUtils.isBlank(callBackJson) || e.getReturnData() == null) {
			return;
		}
		ConfirmCallBackListener callBack = SerializationUtils.fromJsonString(callBackJson,
				ConfirmCallBackListener.class);
		// The operation options travel inside the callback; an absent map is replaced by an empty
		// one attached to the callback.
		Map<String, String> variables = callBack.getOperateOption();
		if (variables == null) {
			variables = new HashMap<>();
			callBack.setOperateOption(variables);
		}
		Object returnData = e.getReturnData();
		// Turns the reply into text: a String as it is, an Enum by its constant name, and anything
		// else as JSON. For example, a returned enum constant YES becomes "YES".
		String answer = returnData instanceof String ? (String) returnData
				: returnData instanceof Enum ? ((Enum<?>) returnData).name() : SerializationUtils.toJsonString(returnData);
		InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(variables.get(CONFIRM_RESULT));
		// Keyed by sponsor, so answers from earlier sponsors already stored in the options are
		// kept alongside this one.
		confirmResult.put(sponsor, answer);
		variables.put(CONFIRM_RESULT, confirmResult.toJsonString());

		// Every stored option, including the updated confirm result, is copied into a fresh option
		// set for the rerun.
		OperateOption option = OperateOption.create();
		for (Map.Entry<String, String> entry : variables.entrySet()) {
			option.setVariableValue(entry.getKey(), entry.getValue());
		}
		// Reruns the operation identified by the callback id.
		view.invokeOperation(callBack.getCallBackId(), option);
	}
}
