/*
 * Static reader for the exchange rate precision switch, taken from a JVM system property.
 */
package kd.bos.form.field;

/**
 * 汇率相关的配置
 */
public class ExRateConfigUtil {
	/** 开启汇率精度控制的配置项（JVM 系统属性） */
	public static final String EXRATE_PRECISION_CONTROL = "exrate.precision.control";

	/**
	 * The private constructor prevents instantiation.
	 */
	private ExRateConfigUtil() {
	}

	/** 是否按汇率属性的保证精度控制汇率的小数位 */
	public static boolean isEnableExRatePrecisionControl() {
		// An unset property, or any value other than "true" in any letter case, gives false.
		return Boolean.parseBoolean(System.getProperty(EXRATE_PRECISION_CONTROL, "false"));
	}
}
