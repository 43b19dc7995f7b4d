/*
 * Reads two layout switches from system properties on every call.
 */
package kd.bos.entity;

/**
 * 单据布局的运行开关，读系统属性：kd.bos.billtype.layout（按单据类型切换布局，缺省开）、
 * kd.bos.layout.outlog（输出布局日志，缺省关）。
 */
public class LayoutControlInfo {

	private LayoutControlInfo() {
	}

	public static boolean isBillTypeLayout() {
		// parseBoolean treats any value other than "true", ignoring case, as false.
		return Boolean.parseBoolean(System.getProperty("kd.bos.billtype.layout", "true"));
	}

	public static boolean isOutLog() {
		return Boolean.parseBoolean(System.getProperty("kd.bos.layout.outlog", "false"));
	}
}
