/*
 * Collects the instructions a request sends back to the client and holds the view state the client
 * posted. Calls are queued by control key and method name and can be withdrawn before they are
 * sent. Control state read by getViewState is updated through postBack.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 客户端代理：收集本次请求要返回给客户端的指令，并持有客户端回传的界面状态
 */
public interface IClientViewProxy {

	/** 调用客户端控件的方法 */
	void invokeControlMethod(String key, String methodName, Object... args);

	/** 调用客户端控件的方法，排在普通调用之前执行 */
	void preInvokeControlMethod(String key, String methodName, Object... args);

	/** 撤回尚未发出的控件方法调用 */
	void removeInvokeControlMethod(String key, String methodName);

	/**
	 * Removes the pending calls the filter accepts; AbstractGrid.setCustomProperties uses it to
	 * drop a superseded call before queueing its replacement.
	 */
	void removeInvokeControlMethod(Predicate<ICallParameter> filter);

	void addAction(String actionName, Object param);

	void removeAction(String actionName);

	void setFieldProperty(String key, String property, Object value);

	void setEntryProperty(String key, String property, Object value);

	void clearEntryRowActions(String key);

	void addLazySummaryGrid(String key);

	void stopUpdateGridCell(String key, boolean stop);

	void stopSelectGridRow(String key, boolean stop);

	void updateCellFmt(String key, Map<Integer, List<String>> rowsFmtMapping);

	void setNumFmtInfo(String key, Map<String, Object> fmtInfo);

	/** 控件在客户端的状态 */
	Object getViewState(String key);

	/** 回传控件的值：更新该控件的界面状态 */
	void postBack(String key, Object value);
}
