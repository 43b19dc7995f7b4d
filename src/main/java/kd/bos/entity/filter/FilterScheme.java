/*
 * Holds a saved filter scheme: its owning form and user, the encoded scheme rows, several flags,
 * and one name per language. setSchemeName also records the name under the current request's
 * language. getLocaleName assembles all recorded names into one LocaleString. Because
 * setLocaleFilterScheme replaces the whole map, calling it after setSchemeName drops the entry
 * that call added, while the reverse order keeps both.
 */
package kd.bos.entity.filter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * 过滤方案：所属表单与用户、名称（多语言）、方案内容（编码后的方案行）、默认/预置/共享标记。
 */
public class FilterScheme {

	private String id;
	private String formId;
	private long userId;
	private String schemeName;
	private String scheme;
	private String description;
	private boolean isDefault;
	private boolean fixed;
	private boolean share;
	private Date createTime;
	/**
	 * Keyed by language name. LinkedHashMap keeps insertion order, which is the order in which
	 * getLocaleName adds the items.
	 */
	private Map<String, FilterSchemeL> localeFilterScheme = new LinkedHashMap<>();

	public FilterScheme() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getSchemeName() {
		return schemeName;
	}

	/** 设置名称，同时作为当前语言的名称。 */
	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
		// A null name clears the field but leaves any stored language entry unchanged.
		if (schemeName != null) {
			localeFilterScheme.put(currentLang(), new FilterSchemeL(schemeName));
		}
	}

	/** 方案内容：编码后的方案行（FieldName、Compare、Value...）。 */
	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/** 各语言的名称，键为语言。 */
	public Map<String, FilterSchemeL> getLocaleFilterScheme() {
		return localeFilterScheme;
	}

	public void setLocaleFilterScheme(Map<String, FilterSchemeL> localeFilterScheme) {
		this.localeFilterScheme = localeFilterScheme == null ? new LinkedHashMap<>() : localeFilterScheme;
	}

	/** 多语言名称（由各语言的名称组成）。 */
	public LocaleString getLocaleName() {
		LocaleString name = new LocaleString();
		for (Map.Entry<String, FilterSchemeL> entry : localeFilterScheme.entrySet()) {
			// Entries with no object or no name are skipped rather than written as null items.
			if (entry.getValue() != null && entry.getValue().getName() != null) {
				name.setItem(entry.getKey(), entry.getValue().getName());
			}
		}
		return name;
	}

	private static String currentLang() {
		// Without a request context or a language, names fall back to LocaleString.DEFAULT_LANG.
		Lang lang = RequestContext.get() == null ? null : RequestContext.get().getLang();
		return lang == null ? LocaleString.DEFAULT_LANG : lang.name();
	}
}
