/*
 * Converts objects to JSON text and reads JSON back into typed objects, surfacing failures as
 * IOException.
 */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

/**
 * JSON 工具，读写失败时抛出 IOException。写出规则同 SerializationUtils；读入时整数为 Long，小数为 BigDecimal。
 */
public final class JSONUtils {

	/**
	 * Unknown properties are skipped instead of failing the read.
	 */
	private static final ObjectMapper READER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
			.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

	private JSONUtils() {
	}

	public static String toString(Object obj) throws IOException {
		try {
			return SerializationUtils.toJsonString(obj);
		} catch (KDException e) {
			// Rethrows the cause itself when it is an IOException; any other failure is wrapped,
			// keeping its message and cause.
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getMessage(), e);
		}
	}

	public static <T> T cast(String json, Class<T> cls) throws IOException {
		// A null string returns null instead of throwing.
		return json == null ? null : READER.readValue(json, cls);
	}
}
