// Stand-in for the host runtime's client proxy: records every action for the web client, in call order, to be read back.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ICallParameter;
import kd.bos.form.IClientViewProxy;

public class StubClientViewProxy implements IClientViewProxy {

	public static final String INVOKE = "invokeControlMethod";
	public static final String PRE_INVOKE = "preInvokeControlMethod";
	public static final String ACTION = "addAction";

	/** one recorded action: kind, control key (null for addAction), method / action / property name, arguments */
	public static class Action implements ICallParameter {
		private final String kind;
		private final String key;
		private final String method;
		private final Object[] args;

		public Action(String kind, String key, String method, Object[] args) {
			this.kind = kind;
			this.key = key;
			this.method = method;
			this.args = args == null ? new Object[0] : args;
		}

		public String getKind() {
			return kind;
		}

		@Override
		public String getkey() {
			return key;
		}

		@Override
		public String getmethodname() {
			return method;
		}

		@Override
		public Object[] getargs() {
			return args;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("kind", kind);
			map.put("key", key);
			map.put("method", method);
			map.put("args", Arrays.asList(args));
			return map;
		}

		@Override
		public String toString() {
			return kind + " " + key + "." + method + Arrays.deepToString(args);
		}
	}

	private final List<Action> actions = new ArrayList<>();

	private final Map<String, Object> viewStates = new HashMap<>();

	private final Set<String> lazySummaryGrids = new LinkedHashSet<>();

	private void record(String kind, String key, String method, Object... args) {
		actions.add(new Action(kind, key, method, args));
	}

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		record(INVOKE, key, methodName, args);
	}

	@Override
	public void preInvokeControlMethod(String key, String methodName, Object... args) {
		record(PRE_INVOKE, key, methodName, args);
	}

	@Override
	public void removeInvokeControlMethod(String key, String methodName) {
		removeInvokeControlMethod(p -> Objects.equals(key, p.getkey()) && Objects.equals(methodName, p.getmethodname()));
	}

	@Override
	public void removeInvokeControlMethod(Predicate<ICallParameter> filter) {
		Iterator<Action> it = actions.iterator();
		while (it.hasNext()) {
			Action a = it.next();
			if ((INVOKE.equals(a.kind) || PRE_INVOKE.equals(a.kind)) && filter.test(a)) {
				it.remove();
			}
		}
	}

	@Override
	public void addAction(String actionName, Object param) {
		record(ACTION, null, actionName, param);
	}

	@Override
	public void removeAction(String actionName) {
		actions.removeIf(a -> ACTION.equals(a.kind) && Objects.equals(actionName, a.method));
	}

	@Override
	public void setFieldProperty(String key, String property, Object value) {
		record("setFieldProperty", key, property, value);
	}

	@Override
	public void setEntryProperty(String key, String property, Object value) {
		record("setEntryProperty", key, property, value);
	}

	@Override
	public void clearEntryRowActions(String key) {
		actions.removeIf(a -> Objects.equals(key, a.key) && "setEntryProperty".equals(a.kind));
		record("clearEntryRowActions", key, null);
	}

	@Override
	public void addLazySummaryGrid(String key) {
		record("addLazySummaryGrid", key, null);
		lazySummaryGrids.add(key);
	}

	/** the grids whose lazy summaries are pending (the host sends them before the response goes out); clears them */
	public Set<String> takeLazySummaryGrids() {
		Set<String> keys = new LinkedHashSet<>(lazySummaryGrids);
		lazySummaryGrids.clear();
		return keys;
	}

	@Override
	public void stopUpdateGridCell(String key, boolean stop) {
		record("stopUpdateGridCell", key, null, stop);
	}

	@Override
	public void stopSelectGridRow(String key, boolean stop) {
		record("stopSelectGridRow", key, null, stop);
	}

	@Override
	public void updateCellFmt(String key, Map<Integer, List<String>> rowsFmtMapping) {
		record("updateCellFmt", key, null, rowsFmtMapping);
	}

	@Override
	public void setNumFmtInfo(String key, Map<String, Object> fmtInfo) {
		record("setNumFmtInfo", key, null, fmtInfo);
	}

	@Override
	public Object getViewState(String key) {
		return viewStates.get(key);
	}

	@Override
	public void postBack(String key, Object value) {
		viewStates.put(key, value);
		record("postBack", key, null, value);
	}

	/** the client's own post: the control's view state, without a recorded action */
	public void setViewState(String key, Object value) {
		viewStates.put(key, value);
	}

	public List<Action> getActions() {
		return actions;
	}

	/** actions of the kind (null: any), control key (null: any) and method/action name (null: any) */
	public List<Action> find(String kind, String key, String method) {
		List<Action> found = new ArrayList<>();
		for (Action a : actions) {
			if ((kind == null || kind.equals(a.kind)) && (key == null || key.equals(a.key))
					&& (method == null || method.equals(a.method))) {
				found.add(a);
			}
		}
		return found;
	}

	public Action last(String kind, String key, String method) {
		List<Action> found = find(kind, key, method);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public void clear() {
		actions.clear();
	}

	/** the actions as the client would receive them: [{kind, key, method, args}] */
	public String toJson() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Action a : actions) {
			list.add(a.toMap());
		}
		return SerializationUtils.toJsonString(list);
	}
}
