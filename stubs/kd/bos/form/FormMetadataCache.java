// Stand-in for the form metadata repository: form configs, list form configs and control trees registered by the host.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.form.container.FormRoot;

public class FormMetadataCache {

	private static final Map<String, FormConfig> FORM_CONFIGS = new ConcurrentHashMap<>();
	private static final Map<String, FormConfig> LIST_CONFIGS = new ConcurrentHashMap<>();
	private static final Map<String, FormConfig> MOB_LIST_CONFIGS = new ConcurrentHashMap<>();
	private static final Map<String, Supplier<FormRoot>> ROOTS = new ConcurrentHashMap<>();
	private static final Map<String, Object> CONTROLS = new ConcurrentHashMap<>();

	public static void registerFormConfig(String formId, FormConfig config) {
		FORM_CONFIGS.put(formId, config);
	}

	public static void registerListFormConfig(String formId, FormConfig config) {
		LIST_CONFIGS.put(formId, config);
	}

	public static void registerMobListFormConfig(String formId, FormConfig config) {
		MOB_LIST_CONFIGS.put(formId, config);
	}

	/** Registers how a form's control tree is built; every getRootControl call builds a fresh tree. */
	public static void registerRootControl(String formId, Supplier<FormRoot> factory) {
		ROOTS.put(formId, factory);
	}

	/** Registers a named metadata object of a form, e.g. its BinderMap under "_bindermap_". */
	public static void registerControl(String formId, String key, Object control) {
		CONTROLS.put(formId + "|" + key, control);
	}

	/** The form's config, or null for an unknown form. */
	public static FormConfig getFormConfig(String formId) {
		return formId == null ? null : FORM_CONFIGS.get(formId);
	}

	/** The config of the entity's list form, or null. */
	public static FormConfig getListFormConfig(String formId) {
		return formId == null ? null : LIST_CONFIGS.get(formId);
	}

	/** The config of the entity's mobile list form, or null. */
	public static FormConfig getMobListFormConfig(String formId) {
		return formId == null ? null : MOB_LIST_CONFIGS.get(formId);
	}

	/** A fresh control tree of the form, or null for an unknown form. */
	public static FormRoot getRootControl(String formId) {
		Supplier<FormRoot> factory = formId == null ? null : ROOTS.get(formId);
		return factory == null ? null : factory.get();
	}

	/** The form's metadata object under key, or null. */
	public static Object getControl(String formId, String key) {
		return CONTROLS.get(formId + "|" + key);
	}
}
