/*
 * Language-to-text map whose current language comes from the RequestContext, with zh_CN as the
 * fallback. Lookups try the current language first, then the default.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * 多语言文本：语言标识（如 zh_CN）到文本的映射。序列化为 {语言: 文本}。
 */
public class LocaleString extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/** 缺省语言，当前语言无文本时取它。 */
	public static final String DEFAULT_LANG = Lang.zh_CN.name();

	public LocaleString() {
	}

	/** 当前语言的文本。 */
	public LocaleString(String value) {
		// Keyed by the current request language, or the default when there is no context.
		put(currentLang(), value);
	}

	public LocaleString(String lang, String value) {
		setItem(lang, value);
	}

	public LocaleString(String lang, int value) {
		setItem(lang, String.valueOf(value));
	}

	public String getItem(String lang) {
		return get(lang);
	}

	public void setItem(String lang, String value) {
		put(lang, value);
	}

	/** 当前语言的文本；没有时取缺省语言的文本。 */
	public String getLocaleValue() {
		String value = get(currentLang());
		if (value == null) {
			// May still be null when neither language has text.
			value = get(DEFAULT_LANG);
		}
		return value;
	}

	public String getLocaleValue_zh_CN() {
		return get(Lang.zh_CN.name());
	}

	protected static String currentLang() {
		RequestContext rc = RequestContext.get();
		// No context, or a context without a language, gives the default language.
		return rc == null || rc.getLang() == null ? DEFAULT_LANG : rc.getLang().name();
	}

	/** 当前语言的文本，没有文本时为空串。 */
	@Override
	public String toString() {
		String value = getLocaleValue();
		// Never null, so string concatenation never prints "null".
		return value == null ? "" : value;
	}
}
