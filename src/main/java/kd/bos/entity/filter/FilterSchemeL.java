/*
 * Holds one scheme name for a single language, stored as a value in FilterScheme's per-language
 * map.
 */
package kd.bos.entity.filter;

/**
 * 过滤方案的一种语言的名称。
 */
public class FilterSchemeL {

	private String name;

	public FilterSchemeL() {
	}

	public FilterSchemeL(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
