// Stand-in for the host form runtime's view (IFormView): holds the controls, page cache, client proxy and model, records what the controls ask of it.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormMutexServiceStub;
import kd.bos.form.operate.IFormMutexService;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.service.ServiceFactory;

public class StubFormView implements IFormView {

	/** a confirm box the view was asked to show */
	public static class Confirm {
		private final String title;
		private final String message;
		private final MessageBoxOptions options;
		private final ConfirmTypes confirmType;
		private final ConfirmCallBackListener listener;
		private final Map<Integer, String> btnNames;

		Confirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
				ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
			this.title = title;
			this.message = message;
			this.options = options;
			this.confirmType = confirmType;
			this.listener = listener;
			this.btnNames = btnNames;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public MessageBoxOptions getOptions() {
			return options;
		}

		public ConfirmTypes getConfirmType() {
			return confirmType;
		}

		public ConfirmCallBackListener getListener() {
			return listener;
		}

		public Map<Integer, String> getBtnNames() {
			return btnNames;
		}
	}

	/** an operation the view was asked to run */
	public static class Operation {
		private final String operateKey;
		private final OperateOption option;

		Operation(String operateKey, OperateOption option) {
			this.operateKey = operateKey;
			this.option = option;
		}

		public String getOperateKey() {
			return operateKey;
		}

		public OperateOption getOption() {
			return option;
		}
	}

	private final FormShowParameter showParameter;
	private final StubClientViewProxy clientProxy = new StubClientViewProxy();
	private final StubPageCache pageCache = new StubPageCache();
	private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final RuleContainer<FormRuleExecuteContext> ruleContainer = new RuleContainer<>();
	private final List<Control> topControls = new ArrayList<>();
	private IFormUserConfig userConfig = new StubFormUserConfig();
	private IFormMutexService mutexService;
	private Control rootControl;
	private IDataModel model;
	private String entityId;

	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<String[]> notifications = new ArrayList<>();
	private final List<Confirm> confirms = new ArrayList<>();
	private final List<Operation> operations = new ArrayList<>();
	private final List<String> updatedViews = new ArrayList<>();

	public StubFormView(String formId) {
		this(newShowParameter(formId));
	}

	public StubFormView(FormShowParameter showParameter) {
		this.showParameter = showParameter;
		if (showParameter.getPageId() == null) {
			showParameter.setPageId(Uuid16.create().toString());
		}
	}

	private static FormShowParameter newShowParameter(String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		loadFormConfig(parameter);
		return parameter;
	}

	/** the form's registered config (metadata stand-in) when the parameter has none */
	protected static void loadFormConfig(FormShowParameter parameter) {
		FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
		if (config != null) {
			parameter.setFormConfig(config);
		}
	}

	// ---------- host side: build the view ----------

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/** registers the control (and a container's items) by key and sets this view on it */
	public void addControl(Control control) {
		topControls.add(control);
		register(control);
		control.setView(this);
	}

	private void register(Control control) {
		if (control.getKey() != null) {
			controls.put(control.getKey(), control);
		}
		if (control instanceof Container) {
			for (Control item : ((Container) control).getItems()) {
				register(item);
			}
		}
	}

	public void setRootControl(Control root) {
		this.rootControl = root;
		addControl(root);
	}

	/**
	 * The host's form load: controls that support initialization end it (an entry grid stamps its field
	 * edits with its entry and registers its totals listener), then the root control (or every control
	 * added at top level) binds the model's data, and lazy grid summaries are sent.
	 */
	public void bindData() {
		for (Control control : controls.values()) {
			if (control instanceof ISupportInitialize) {
				((ISupportInitialize) control).endInit();
			}
		}
		if (model == null) {
			return;
		}
		BindingContext bctx = new BindingContext(model.getDataEntity());
		if (rootControl != null) {
			rootControl.bindData(bctx);
		} else {
			for (Control control : topControls) {
				control.bindData(bctx);
			}
		}
		flushLazySummary();
	}

	/** the host's end of a request: entry grids that asked for lazy summaries send them */
	public void flushLazySummary() {
		for (String key : clientProxy.takeLazySummaryGrids()) {
			Control control = getControl(key);
			if (control instanceof EntryGrid) {
				((EntryGrid) control).postLazySummaryAction();
			}
		}
	}

	/** null: the view has no user-config service (grid settings are then read through GridConfigDAO) */
	public void setUserConfig(IFormUserConfig userConfig) {
		this.userConfig = userConfig;
	}

	public <T> void registerService(Class<T> type, T service) {
		services.put(type, service);
	}

	public void addPlugin(IFormPlugin plugin) {
		plugin.setView(this);
		pluginProxy.registerPlugin(plugin);
	}

	public StubClientViewProxy getClientProxy() {
		return clientProxy;
	}

	/** the form's business rules (raised by the entry grid when it binds rows) */
	public RuleContainer<FormRuleExecuteContext> getRuleContainer() {
		return ruleContainer;
	}

	public FormViewPluginProxy getPluginProxy() {
		return pluginProxy;
	}

	/** a client post to a control: its view state, then the control's postBack */
	public void post(String key, Object value) {
		clientProxy.setViewState(key, value);
		getControl(key).postBack(value);
		flushLazySummary();
	}

	// ---------- IFormView ----------

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceClass) {
		if (services.containsKey(serviceClass)) {
			return (T) services.get(serviceClass);
		}
		if (serviceClass == IClientViewProxy.class) {
			return (T) clientProxy;
		}
		if (serviceClass == IPageCache.class) {
			return (T) pageCache;
		}
		if (serviceClass == IDataModel.class) {
			return (T) model;
		}
		if (serviceClass == FormViewPluginProxy.class) {
			return (T) pluginProxy;
		}
		if (serviceClass == RuleContainer.class) {
			return (T) ruleContainer;
		}
		if (serviceClass == IFormUserConfig.class) {
			return (T) userConfig;
		}
		if (serviceClass == IFormMutexService.class) {
			if (mutexService == null) {
				mutexService = new FormMutexServiceStub(getPageId());
			}
			return (T) mutexService;
		}
		return ServiceFactory.getService(serviceClass);
	}

	@Override
	public String getPageId() {
		return showParameter.getPageId();
	}

	/** the entity of the bound model, else the set one, else the form id */
	@Override
	public String getEntityId() {
		if (entityId != null) {
			return entityId;
		}
		if (model != null && model.getDataEntityType() != null) {
			return model.getDataEntityType().getName();
		}
		return showParameter.getFormId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return key == null ? null : (T) controls.get(key);
	}

	@Override
	public Control getRootControl() {
		return rootControl;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		if (parameter.getPageId() == null) {
			parameter.setPageId(Uuid16.create().toString());
		}
		// Only records the parameter and queues a showForm action on the client proxy, unlike the
		// host's view, which opens the form, so no close callback arrives until closeForm is
		// called with this same parameter.
		shownForms.add(parameter);
		Map<String, Object> param = new LinkedHashMap<>();
		param.put("formId", parameter.getFormId());
		param.put("pageId", parameter.getPageId());
		param.put("openStyle", parameter.getOpenStyle().getConfig());
		param.put("customParams", parameter.getCustomParams());
		clientProxy.addAction("showForm", param);
	}

	@Override
	public void invokeOperation(String operateKey, OperateOption option) {
		// Only records the key and option for getOperations, unlike the host's view, which runs
		// the form operation.
		operations.add(new Operation(operateKey, option));
	}

	@Override
	public void updateView() {
		updatedViews.add("");
		if (rootControl != null && model != null) {
			rootControl.bindData(new BindingContext(model.getDataEntity()));
		}
	}

	@Override
	public void updateView(String key) {
		updatedViews.add(key);
		Control control = getControl(key);
		if (control != null && model != null) {
			control.bindData(new BindingContext(model.getDataEntity()));
		}
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> meta) {
		List<Object> param = new ArrayList<>();
		param.add(key);
		param.add(meta);
		clientProxy.addAction("updateControlMetadata", param);
	}

	@Override
	public void showTipNotification(String message) {
		notify("tip", message);
	}

	@Override
	public void showTipNotification(String message, int delay) {
		// The delay is ignored in this stub, so the tip is recorded and queued exactly as by the
		// one-argument form, unlike the host's view, which uses it for how long the tip stays
		// shown.
		notify("tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		notify("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notify("success", message);
	}

	private void notify(String kind, String message) {
		notifications.add(new String[] { kind, message });
		Map<String, Object> param = new LinkedHashMap<>();
		param.put("type", kind);
		param.put("content", message);
		clientProxy.addAction("showNotification", param);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options) {
		confirm(message, null, options, ConfirmTypes.Default, null, null);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		confirm(message, null, options, ConfirmTypes.Default, callBack, null);
	}

	@Override
	public void showConfirm(String title, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack) {
		confirm(title, null, options, confirmType, callBack, null);
	}

	@Override
	public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack) {
		confirm(title, message, options, confirmType, callBack, null);
	}

	@Override
	public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNames) {
		confirm(title, message, options, confirmType, callBack, btnNames);
	}

	private void confirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener callBack, Map<Integer, String> btnNames) {
		confirms.add(new Confirm(title, message, options, confirmType, callBack, btnNames));
		Map<String, Object> param = new LinkedHashMap<>();
		param.put("title", title);
		param.put("msg", message);
		param.put("option", options);
		param.put("confirmType", confirmType);
		param.put("callBackId", callBack == null ? null : callBack.getCallBackId());
		if (btnNames != null) {
			param.put("btnNames", btnNames);
		}
		clientProxy.addAction("showConfirm", param);
	}

	// ---------- host side: answer and close ----------

	/**
	 * The user answers the last confirm box: its listener's control gets confirmCallBack; a listener
	 * without control names an operation that a Yes runs with the listener's option variables.
	 */
	public void answerConfirm(MessageBoxResult result) {
		if (confirms.isEmpty()) {
			throw new IllegalStateException("no confirm was shown");
		}
		ConfirmCallBackListener listener = confirms.get(confirms.size() - 1).getListener();
		if (listener == null) {
			return;
		}
		if (listener.getControlKey() != null) {
			Control control = getControl(listener.getControlKey());
			if (control instanceof IConfirmCallBack) {
				((IConfirmCallBack) control)
						.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
			}
		} else if (result == MessageBoxResult.Yes && listener.getCallBackId() != null) {
			OperateOption option = OperateOption.create();
			for (Map.Entry<String, String> e : listener.getOperateOption().entrySet()) {
				option.setVariableValue(e.getKey(), e.getValue());
			}
			invokeOperation(listener.getCallBackId(), option);
		}
	}

	/**
	 * The form opened with the parameter closes with returnData: the close callback goes to the control
	 * with its control key, else the first control (or plug-in) of its class, else a new instance of it.
	 */
	public void closeForm(FormShowParameter shown, Object returnData) {
		CloseCallBack callBack = shown.getCloseCallBack();
		if (callBack == null) {
			return;
		}
		ICloseCallBack target = findCloseTarget(callBack);
		if (target != null) {
			target.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}

	private ICloseCallBack findCloseTarget(CloseCallBack callBack) {
		if (callBack.getControlKey() != null) {
			Control control = getControl(callBack.getControlKey());
			return control instanceof ICloseCallBack ? (ICloseCallBack) control : null;
		}
		String className = callBack.getClassName();
		if (className == null) {
			return null;
		}
		for (Control control : controls.values()) {
			if (control.getClass().getName().equals(className) && control instanceof ICloseCallBack) {
				return (ICloseCallBack) control;
			}
		}
		for (IFormPlugin plugin : pluginProxy.getPlugins()) {
			if (plugin.getClass().getName().equals(className) && plugin instanceof ICloseCallBack) {
				return (ICloseCallBack) plugin;
			}
		}
		try {
			Object handler = Class.forName(className).newInstance();
			if (handler instanceof IFormPlugin) {
				((IFormPlugin) handler).setView(this);
			}
			return handler instanceof ICloseCallBack ? (ICloseCallBack) handler : null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("close callback class not found: " + className, e);
		}
	}

	// ---------- read back ----------

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public FormShowParameter getLastShownForm() {
		return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
	}

	public List<String[]> getNotifications() {
		return notifications;
	}

	public List<Confirm> getConfirms() {
		return confirms;
	}

	public List<Operation> getOperations() {
		return operations;
	}

	public List<String> getUpdatedViews() {
		return updatedViews;
	}

	public Map<String, Control> getControls() {
		return controls;
	}
}
