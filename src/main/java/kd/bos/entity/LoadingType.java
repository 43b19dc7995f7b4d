/*
 * Enum of loading-mask styles, each carrying the string given by getType.
 */
package kd.bos.entity;

/**
 * 页面加载遮罩的样式。
 */
public enum LoadingType {
	Default("default");

	private final String type;

	LoadingType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
