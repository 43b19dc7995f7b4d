/*
 * Multi-select basedata field. The constructor builds a private row type with a Long pkid key and
 * a BasedataProp that points at the base entity. Type and display queries delegate to that row
 * property: getComplexType returns its type, and getBasePropDisplayValue joins its display values
 * across the rows.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 多选基础资料字段：值为行集合，每行的 "fbasedataid" 引用一条基础资料，"pkid" 为行主键。
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle, IBasedataField {

	/** 行上引用基础资料的属性名。 */
	public static final String BASEDATA_ID = "fbasedataid";

	private String baseEntityId;
	private BasedataProp refBaseProp;

	public MulBasedataProp(String name, String baseEntityId) {
		// Each instance gets its own new row type named after the field, so two multi-select
		// fields do not share row metadata.
		super(name, new DynamicObjectType(name));
		this.baseEntityId = baseEntityId;
		DynamicObjectType itemType = getItemType();
		itemType.registerProperty(new LongProp("pkid"));
		// Kept so type and display lookups need not search the row type.
		refBaseProp = itemType.registerProperty(new BasedataProp(BASEDATA_ID, baseEntityId));
	}

	@Override
	public String getBaseEntityId() {
		// Returns the id given at construction, not anything read from the row property.
		return baseEntityId;
	}

	/** 行上引用基础资料的属性。 */
	public BasedataProp getRefBaseProp() {
		// When the cached property is null, it is found again by name; a property of another kind
		// leaves it null.
		if (refBaseProp == null && getItemType() != null) {
			IDataEntityProperty p = getItemType().getProperties().get(BASEDATA_ID);
			refBaseProp = p instanceof BasedataProp ? (BasedataProp) p : null;
		}
		return refBaseProp;
	}

	/** 被引用基础资料的类型（行上引用属性的类型）。 */
	public DynamicObjectType getComplexType() {
		BasedataProp ref = getRefBaseProp();
		return ref == null ? null : ref.getComplexType();
	}

	/** 各行所引用资料的显示值，以 ";" 连接。 */
	@Override
	public Object getBasePropDisplayValue(Object dataEntity) {
		if (!(dataEntity instanceof DynamicObject)) {
			return null;
		}
		Object rows = getValue(dataEntity);
		if (!(rows instanceof Collection)) {
			return null;
		}
		BasedataProp ref = getRefBaseProp();
		List<String> texts = new ArrayList<>();
		for (Object row : (Collection<?>) rows) {
			// Rows with a null display value are skipped, so rows showing A, null, B give A;B, and
			// no rows give an empty string.
			Object text = ref == null ? null : ref.getBasePropDisplayValue(row);
			if (text != null) {
				texts.add(text.toString());
			}
		}
		return String.join(";", texts);
	}

	@Override
	public String getFilterControlType() {
		return "mulbasedata";
	}
}
