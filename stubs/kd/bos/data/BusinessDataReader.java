// Stand-in for the business data reader: loads the rows held by the ORM stand-in, shaped to the requested (possibly projected) type.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

	/** The stored rows with these pks, in pk order; unknown pks are skipped. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject row = ORM.getStoredRow(type.getName(), pk);
			if (row != null) {
				result.add(shape(row, type));
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	/** The stored rows with these pks, keyed by their real pk, in pk order. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject row : load(pks, type, true)) {
			result.put(row.getPkValue(), row);
		}
		return result;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
		return loadFromCache(pks, type);
	}

	/** The rows meeting the filters, shaped to the type, keyed by pk. */
	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject row : ORM.select(type.getName(), filters, null)) {
			result.put(row.getPkValue(), shape(row, type));
		}
		return result;
	}

	/** The rows of an entity meeting the filters, with the comma-separated properties, keyed by pk. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		List<String> props = new ArrayList<>();
		for (String p : selectProperties.split(",")) {
			props.add(p.trim());
		}
		return loadFromCache(EntityMetadataCache.getSubDataEntityType(entityName, props), filters);
	}

	/** The stored row with the pk; throws when there is none. */
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		DynamicObject row = ORM.getStoredRow(type.getName(), pk);
		if (row == null) {
			throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
		}
		return shape(row, type);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, boolean loadReferenceData) {
		return loadSingle(pk, type);
	}

	/** A new object of the requested type carrying the stored row's values of that type's properties. */
	private static DynamicObject shape(DynamicObject row, DynamicObjectType type) {
		DynamicObject obj = new DynamicObject(type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (row.hasStoredValue(p)) {
				obj.storeValue(p, fromDb(row.getStoredValue(p)));
			} else if (row.containsProperty(p.getName())) {
				IDataEntityProperty rp = row.getDataEntityType().getProperty(p.getName());
				if (row.hasStoredValue(rp)) {
					obj.storeValue(p, fromDb(row.getStoredValue(rp)));
				}
			}
		}
		obj.getLastDirty().clear();
		obj.getDataEntityState().setFromDatabase(true);
		return obj;
	}

	/** Multi-language texts come back from the database as OrmLocaleValue. */
	private static Object fromDb(Object value) {
		if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
			OrmLocaleValue v = new OrmLocaleValue();
			v.putAll((LocaleString) value);
			return v;
		}
		return value;
	}
}
