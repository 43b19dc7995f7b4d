package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记仅供平台内部使用的 API。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
