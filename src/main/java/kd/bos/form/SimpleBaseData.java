/*
 * Loads the selected base data records from cache and pairs their ids with the string values of
 * one field, for sending to a client control. The static loaders first resolve which property to
 * read. They then read it either from each record or from the matching entry rows.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.PKFieldProp;

public class SimpleBaseData {

	private List<String> ids = new ArrayList<>(10);
	private List<Object> values = new ArrayList<>(10);

	public List<String> getIds() {
		return this.ids;
	}

	public List<Object> getValues() {
		return this.values;
	}

	/**
	 * Package-private; instances come from the static loaders, which replace the default lists.
	 */
	SimpleBaseData(List<String> ids, List<Object> values) {
		this.ids = ids;
		this.values = values;
	}

	public static SimpleBaseData loadSimpleBaseData(BasedataEntityType basedataEntityType,
			ListSelectedRowCollection rows, String fieldKey) {
		return loadSimpleBaseData(basedataEntityType, rows, fieldKey, false);
	}

	public static SimpleBaseData loadSimpleBaseDataWithPkToName(BasedataEntityType basedataEntityType,
			ListSelectedRowCollection rows, String fieldKey) {
		return loadSimpleBaseData(basedataEntityType, rows, fieldKey, true);
	}

	static SimpleBaseData loadSimpleBaseData(BasedataEntityType basedataEntityType, ListSelectedRowCollection rows,
			String fieldKey, boolean withPkToName) {
		int size = rows == null ? 0 : rows.size();
		List<Object> pkValues = new ArrayList<>(size);
		List<String> pList = new ArrayList<>(size);
		if (rows != null && !rows.isEmpty()) {
			for (ListSelectedRow row : rows) {
				pkValues.add(row.getPrimaryKeyValue());
				// Each row is keyed as "pk_entryPk", for example "100_7", so that entry fields are
				// later read only from the picked entry rows.
				pList.add(row.getPrimaryKeyValue() + "_" + row.getEntryPrimaryKeyValue());
			}
		}

		// Ids are taken from the loaded map, so a key missing from the cache gives no id, and the
		// order follows the map.
		Map<Object, DynamicObject> mapObjects = BusinessDataReader.loadFromCache(pkValues.toArray(new Object[0]),
				basedataEntityType);
		List<String> ids = new ArrayList<>(10);

		for (DynamicObject dataEntity : mapObjects.values()) {
			ids.add(dataEntity.getPkValue().toString());
		}

		IDataEntityProperty property = basedataEntityType.findProperty(fieldKey);
		// When fieldKey names no property or names the primary key, a key matching the name or
		// number property, ignoring case, selects that property, and with withPkToName a
		// primary-key field is read as the name. Otherwise property stays null or stays the key
		// field.
		if (property == null || property instanceof PKFieldProp) {
			if (StringUtils.equalsIgnoreCase(basedataEntityType.getNameProperty(), fieldKey)
					|| (withPkToName && property instanceof PKFieldProp)) {
				property = basedataEntityType.getProperty(basedataEntityType.getNameProperty());
			} else if (StringUtils.equalsIgnoreCase(basedataEntityType.getNumberProperty(), fieldKey)
					|| (withPkToName && property instanceof PKFieldProp)) {
				property = basedataEntityType.getProperty(basedataEntityType.getNumberProperty());
			}
		}

		return new SimpleBaseData(ids, setNormalFieldValue(property, pList, mapObjects));
	}

	private static List<Object> setNormalFieldValue(IDataEntityProperty property, List<String> pList,
			Map<Object, DynamicObject> mapObjects) {
		List<Object> values = new ArrayList<>();
		if (property != null) {
			for (DynamicObject dataEntity : mapObjects.values()) {
				// Entry fields are read from the child rows of the collection named after the
				// entry, filtered by the composite keys, while header fields are read once per
				// record.
				if (property.getParent() instanceof EntryType) {

					DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dataEntity
							.get(property.getParent().getName());

					for (DynamicObject dynamicObject : dynamicObjectCollection) {
						if (pList.contains(dataEntity.getPkValue() + "_" + dynamicObject.getPkValue())) {
							setPropertyValue(property, values, dynamicObject);
						}
					}
				} else {
					setPropertyValue(property, values, dataEntity);

				}
			}
		}

		return values;
	}

	private static void setPropertyValue(IDataEntityProperty property, List<Object> values, DynamicObject dataEntity) {
		// Values are stored as strings, a null value as an empty string, so values stay beside
		// their ids.
		Object value = property.getValue(dataEntity);
		values.add(value == null ? "" : value.toString());
	}
}
