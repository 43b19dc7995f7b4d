// Stand-in for the flex field service: each flex value combination stored once (in the ORM stand-in) under an id; the flex properties basedata rows use.
package kd.bos.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.ORM;

public class FlexService {

	private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);
	/** flex type | combination -> id. */
	private static final Map<String, Object> COMBINATIONS = new ConcurrentHashMap<>();
	/** flex property id -> {id, number, name}. */
	private static final Map<Long, Map<String, Object>> FLEX_PROPERTIES = new ConcurrentHashMap<>();
	/** basedata entity | pk | flex property key -> flex property ids. */
	private static final Map<String, List<Long>> BASE_USE = new ConcurrentHashMap<>();

	/** Registers a flex property (a flex dimension): its id, field key in the flex entity type and caption. */
	public static void registerFlexProperty(long id, String number, String name) {
		Map<String, Object> prop = new LinkedHashMap<>();
		prop.put("id", id);
		prop.put("number", number);
		prop.put("name", name);
		FLEX_PROPERTIES.put(id, prop);
	}

	/** The flex property {id, number, name}, or null when unknown. */
	public static Map<String, Object> getFlexProperty(long flexPropertyId) {
		Map<String, Object> prop = FLEX_PROPERTIES.get(flexPropertyId);
		return prop == null ? null : new LinkedHashMap<>(prop);
	}

	/** Sets the flex properties (ids) that a basedata row uses through its flex property field. */
	public static void setBaseUseFlexProperties(String entityName, Object pk, String flexPropertyKey, List<Long> propertyIds) {
		BASE_USE.put(entityName + "|" + pk + "|" + flexPropertyKey, new ArrayList<>(propertyIds));
	}

	/** The flex properties a basedata row uses, or an empty list. */
	public static List<Long> getBaseUseFlexProperties(String entityName, Object pk, String flexPropertyKey) {
		List<Long> ids = BASE_USE.get(entityName + "|" + pk + "|" + flexPropertyKey);
		return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
	}

	/**
	 * Stores the combination of the flex object's values and returns its id; an equal combination
	 * stored before keeps its id. The object gets the id as its primary key.
	 */
	public static synchronized Object save(FlexEntityType flexEntityType, DynamicObject flexObject) {
		IDataEntityProperty pk = flexObject.getDataEntityType().getPrimaryKey();
		String key = flexEntityType.getName() + "|" + combination(flexObject, pk);
		Object id = COMBINATIONS.get(key);
		if (id == null) {
			id = NEXT_ID.getAndIncrement();
			COMBINATIONS.put(key, id);
			if (pk != null) {
				flexObject.set(pk, id);
				ORM.putRows(flexEntityType.getName(), flexObject);
			}
		} else if (pk != null) {
			flexObject.set(pk, id);
		}
		return id;
	}

	/** Saves every combination; each entry gets its id. */
	public static void batchSaveFlexData(FlexEntityType flexEntityType, List<FlexEntireData> flexEntireDatas) {
		for (FlexEntireData data : flexEntireDatas) {
			data.setId(save(flexEntityType, data.getFlexData()));
		}
	}

	private static String combination(DynamicObject obj, IDataEntityProperty pk) {
		Map<String, String> values = new TreeMap<>();
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (p == pk) {
				continue;
			}
			Object v = obj.get(p);
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			}
			if (v != null && !"".equals(v) && !(v instanceof Number && ((Number) v).longValue() == 0L)) {
				values.put(p.getName().toLowerCase(), String.valueOf(v));
			}
		}
		return values.toString();
	}
}
