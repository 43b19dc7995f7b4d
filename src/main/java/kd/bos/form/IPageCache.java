/*
 * String key-value store for the current page; put also accepts several entries.
 */
package kd.bos.form;

import java.util.Map;

/**
 * 页面缓存：当前页面的字符串键值
 */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);
}
