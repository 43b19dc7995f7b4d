package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记对二次开发公开的 API。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
