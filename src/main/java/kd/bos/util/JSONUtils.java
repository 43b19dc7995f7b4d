package kd.bos.util;

import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

/**
 * JSON 工具（规则同 SerializationUtils），读写失败时抛出 IOException。
 */
public final class JSONUtils {

	private JSONUtils() {
	}

	public static String toString(Object obj) throws IOException {
		try {
			return SerializationUtils.toJsonString(obj);
		} catch (KDException e) {
			throw asIOException(e);
		}
	}

	public static <T> T cast(String json, Class<T> cls) throws IOException {
		try {
			return SerializationUtils.fromJsonString(json, cls);
		} catch (KDException e) {
			throw asIOException(e);
		}
	}

	private static IOException asIOException(KDException e) {
		return e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getMessage(), e);
	}
}
