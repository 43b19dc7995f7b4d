/*
 * Wraps one shared Jackson ObjectMapper, configured once at class load, behind text, list and
 * Base64 entry points; each IOException from Jackson becomes a KDException with the jSONParsing
 * code. A custom module writes a DynamicObject as a JSON object of its properties in type order,
 * and writes entity types and properties as just their names. Reading yields plain Jackson
 * structures; nothing here reads back a DynamicObject. Blank input to the readers returns null
 * instead of failing.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * JSON 序列化（Jackson）：对象按公开的 getter/setter 与公开字段读写，未知属性忽略；
 * 反序列化为 Map/List 时得到可修改的 LinkedHashMap/ArrayList，小数为 BigDecimal。
 * 动态实体写成 {属性名: 值} 的对象，类型与属性写成名称。
 */
public final class SerializationUtils {

	/**
	 * Shared by every call; it is configured only in createMapper and not changed afterwards.
	 */
	private static final ObjectMapper MAPPER = createMapper();

	private SerializationUtils() {
	}

	private static ObjectMapper createMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Fractional numbers are read as BigDecimal, so 0.1 keeps its decimal text instead of
		// becoming a binary double.
		mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		// An object with no readable properties is written as {} instead of raising an error.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		SimpleModule module = new SimpleModule("kd-dataentity");
		module.addSerializer(DynamicObject.class, new DynamicObjectSerializer());
		// Jackson applies interface registrations to every implementing class, so any entity type
		// or property is written as a name string.
		module.addSerializer(IDataEntityType.class, new NameSerializer<>(IDataEntityType.class));
		module.addSerializer(IDataEntityProperty.class, new NameSerializer<>(IDataEntityProperty.class));
		mapper.registerModule(module);
		return mapper;
	}

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
		}
	}

	/** 空文本返回 null。 */
	public static <T> T fromJsonString(String json, Class<T> cls) {
		// Trimming first makes whitespace-only text such as "   " return null as well.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, cls);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
		}
	}

	/** JSON 数组转为元素类型为 cls 的 ArrayList（列表的元素类型由调用处决定）；空文本返回 null。 */
	public static <T> List<T> fromJsonStringToList(String json, Class<?> cls) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		// The element class is known only at runtime and is not checked against T; a mismatch
		// shows up as ClassCastException where the caller reads elements.
		JavaType type = MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, cls);
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.jSONParsing, e.getMessage());
		}
	}

	/** 对象的 JSON 文本按 UTF-8 做 Base64 编码；null 返回 null。 */
	public static String serializeToBase64(Object obj) {
		if (obj == null) {
			return null;
		}
		// Uses the standard Base64 alphabet with padding over the UTF-8 bytes of the JSON text
		// produced by toJsonString.
		return Base64.getEncoder().encodeToString(toJsonString(obj).getBytes(StandardCharsets.UTF_8));
	}

	/** serializeToBase64 的逆：得到 Map、List 或简单值；空文本返回 null。 */
	public static Object deSerializeFromBase64(String base64) {
		if (base64 == null || base64.trim().isEmpty()) {
			return null;
		}
		// Only outer whitespace is trimmed; the basic decoder rejects line breaks inside the text
		// with IllegalArgumentException, which reaches the caller unwrapped rather than as
		// KDException.
		String json = new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
		// Reading as Object.class yields LinkedHashMap, ArrayList, String, Integer/Long,
		// BigDecimal, Boolean or null.
		return fromJsonString(json, Object.class);
	}

	private static final class DynamicObjectSerializer extends StdSerializer<DynamicObject> {

		private static final long serialVersionUID = 1L;

		DynamicObjectSerializer() {
			super(DynamicObject.class);
		}

		@Override
		public void serialize(DynamicObject obj, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeStartObject();
			for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
				gen.writeFieldName(p.getName());
				// Values come through getValue, so an unread collection property is created and
				// written as [], and an unset numeric property is written as its default 0.
				Object value = p.getValue(obj);
				if (value == null) {
					gen.writeNull();
				} else if (p instanceof ICollectionProperty) {
					gen.writeStartArray();
					for (Object row : (Iterable<?>) value) {
						// Each row is passed back to the provider, which sends a DynamicObject row
						// through this serializer again, nesting entries as objects.
						provider.defaultSerializeValue(row, gen);
					}
					gen.writeEndArray();
				} else {
					provider.defaultSerializeValue(value, gen);
				}
			}
			gen.writeEndObject();
		}
	}

	private static final class NameSerializer<T> extends StdSerializer<T> {

		private static final long serialVersionUID = 1L;

		NameSerializer(Class<T> cls) {
			super(cls);
		}

		@Override
		public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// One class serves both registrations, so the runtime type decides which getName is
			// called.
			if (value instanceof IDataEntityType) {
				gen.writeString(((IDataEntityType) value).getName());
			} else {
				gen.writeString(((IDataEntityProperty) value).getName());
			}
		}
	}
}
