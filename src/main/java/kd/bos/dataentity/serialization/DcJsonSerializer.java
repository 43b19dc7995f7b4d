/*
 * Turns an entity into a LinkedHashMap from property name to value, using the given type, else the
 * DynamicObject's own type, else the first registered DataEntityType whose Java class accepts the
 * object, else a type that OrmUtils builds for its class. convert recurses through serializeToMap
 * for nested entities, maps each element of a collection, and leaves other values unchanged. Key
 * order follows the type's property order.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 按实体类型把实体转成 Map（属性名到值）：动态实体按其类型；Java 对象按登记的、与其类相符的类型，
 * 没有登记时按它的类。复杂属性与集合中的实体逐层转换。
 */
public class DcJsonSerializer {

	private final List<IDataEntityType> dataEntityTypes;

	public DcJsonSerializer(List<IDataEntityType> dataEntityTypes) {
		// A null list becomes an empty one so typeOf needs no null check; a given list is kept by
		// reference, so the caller's later changes affect lookups.
		this.dataEntityTypes = dataEntityTypes == null ? new ArrayList<IDataEntityType>() : dataEntityTypes;
	}

	/**
	 * @param dataEntity 实体
	 * @param dataEntityType 用来转换的类型；为 null 时自动确定
	 * @return 属性名到值的 LinkedHashMap；dataEntity 为 null 时为 null
	 */
	public Map<String, Object> serializeToMap(Object dataEntity, IDataEntityType dataEntityType) {
		if (dataEntity == null) {
			return null;
		}
		IDataEntityType dt = dataEntityType != null ? dataEntityType : typeOf(dataEntity);
		Map<String, Object> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : dt.getProperties()) {
			Object value = p.getValue(dataEntity);
			// Only SimpleProperty carries a complex flag; dynamic values are nested only because
			// they are DynamicObject instances.
			boolean complex = p instanceof SimpleProperty && ((SimpleProperty) p).isComplex();
			map.put(p.getName(), convert(value, complex));
		}
		return map;
	}

	private IDataEntityType typeOf(Object dataEntity) {
		if (dataEntity instanceof DynamicObject) {
			return ((DynamicObject) dataEntity).getDataEntityType();
		}
		// The first match in list order wins, so a type for a superclass listed earlier is chosen
		// over one for the subclass.
		for (IDataEntityType t : dataEntityTypes) {
			if (t instanceof DataEntityType && ((DataEntityType) t).getJavaType().isInstance(dataEntity)) {
				return t;
			}
		}
		return OrmUtils.getDataEntityType(dataEntity.getClass());
	}

	private Object convert(Object value, boolean complex) {
		// LocaleString and Map values pass through even when the complex flag is set, so they are
		// never walked as entities.
		if (value == null || value instanceof LocaleString || value instanceof Map) {
			return value;
		}
		// && binds tighter than ||, so a DynamicObject is always nested, and any other value only
		// when complex and not a collection; elements of a complex collection get the flag and
		// each becomes a map.
		if (value instanceof DynamicObject || complex && !(value instanceof Collection)) {
			return serializeToMap(value, null);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				list.add(convert(item, complex));
			}
			return list;
		}
		return value;
	}
}
