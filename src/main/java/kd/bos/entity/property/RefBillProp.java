/*
 * Bill reference field whose value is the referenced bill's package. Its type resolves lazily: a
 * type set directly, or one looked up by billEntityId, is wrapped as a RefEntityType and stored,
 * so the wrap happens once. The display value is the referenced bill's number, falling back to its
 * primary key.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;

/**
 * 单据引用字段：值为被引用单据的数据包，被引用类型为单据的 {@link RefEntityType}。
 */
public class RefBillProp extends DynamicComplexProperty implements IFieldHandle, IRefBillField {

	private String billEntityId;
	private boolean showOnlyAudited;

	public RefBillProp(String name, String billEntityId) {
		super(name, null);
		this.billEntityId = billEntityId;
	}

	@Override
	public String getBillEntityId() {
		return billEntityId;
	}

	/** 只能选已审核的单据。 */
	public boolean isShowOnlyAudited() {
		return showOnlyAudited;
	}

	public void setShowOnlyAudited(boolean showOnlyAudited) {
		this.showOnlyAudited = showOnlyAudited;
	}

	@Override
	public DynamicObjectType getComplexType() {
		DynamicObjectType type = super.getComplexType();
		// With nothing set, the bill type is fetched by id, wrapped and stored. An id the cache
		// does not know leaves null, and the next call tries again.
		if (type == null && billEntityId != null) {
			MainEntityType billType = EntityMetadataCache.getDataEntityType(billEntityId);
			if (billType != null) {
				type = RefEntityType.of(billType);
				setComplexType(type);
			}
		} else if (type instanceof MainEntityType && !(type instanceof RefEntityType)) {
			type = RefEntityType.of((MainEntityType) type);
			setComplexType(type);
		}
		return type;
	}

	@Override
	public DynamicObjectType getDynamicComplexPropertyType() {
		// Framework type queries go through the same lazy resolution.
		return getComplexType();
	}

	/** 被引用单据的单据编号。 */
	@Override
	public Object getBasePropDisplayValue(Object dataEntity) {
		// A non-package argument, or a reference that is empty or not a package, yields null.
		if (!(dataEntity instanceof DynamicObject)) {
			return null;
		}
		Object ref = getValue(dataEntity);
		if (!(ref instanceof DynamicObject)) {
			return null;
		}
		DynamicObject refObj = (DynamicObject) ref;
		DynamicObjectType type = refObj.getDataEntityType();
		String billNo = type instanceof MainEntityType ? ((MainEntityType) type).getBillNo() : null;
		// A type with no bill-number name, or lacking that property, falls back to the primary
		// key. Either value is returned as text, and null stays null.
		IDataEntityProperty prop = billNo == null ? null : type.getProperties().get(billNo);
		Object value = prop == null ? refObj.getPkValue() : prop.getValue(refObj);
		return value == null ? null : value.toString();
	}

	@Override
	public String getFilterControlType() {
		return "refbill";
	}
}
