package kd.bos.dataentity.resource;

/**
 * 多语言资源。没有资源库时返回调用方给出的缺省文本；带参数时按 String.format 格式化。
 */
public final class ResManager {

	private ResManager() {
	}

	/**
	 * @param description 缺省文本
	 * @param resourceId 资源标识
	 * @param systemType 资源所属工程
	 * @param args 格式化参数；为空时原样返回文本（占位符留给调用方格式化）
	 */
	public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
		if (description == null || args == null || args.length == 0) {
			return description;
		}
		return String.format(description, args);
	}
}
