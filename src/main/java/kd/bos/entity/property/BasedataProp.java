/*
 * Basedata reference field whose value is the referenced record's data package. getComplexType
 * prefers a type set directly and otherwise looks one up by baseEntityId in EntityMetadataCache,
 * while getBaseEntityId falls back to that type's name. The display and number property names are
 * derived from the type when it is a BasedataEntityType. getBasePropDisplayValue reads the
 * referenced package and returns its display property, or its primary key.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 基础资料字段：值为被引用基础资料的数据包。
 * 被引用类型可直接设置，未设置时按 {@link #getBaseEntityId()} 从元数据缓存取。
 */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IBasedataField {

	private String baseEntityId;
	private String displayProp;
	private String layoutId;
	private int f7Style;
	private boolean mustInput;

	public BasedataProp(String name, String baseEntityId) {
		super(name, null);
		this.baseEntityId = baseEntityId;
	}

	@Override
	public String getBaseEntityId() {
		// With no id given but a type set directly, the type's name stands in, so a field built
		// with a null id still reports one once its type is known.
		if (baseEntityId == null && super.getComplexType() != null) {
			return super.getComplexType().getName();
		}
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	@Override
	public DynamicObjectType getComplexType() {
		DynamicObjectType type = super.getComplexType();
		// The looked-up type is not stored, so each call with no type set asks the metadata cache
		// again. A type set directly always wins over the id.
		if (type == null && baseEntityId != null) {
			type = EntityMetadataCache.getDataEntityType(baseEntityId);
		}
		return type;
	}

	/**
	 * 按数据包或实体类型取被引用类型；普通基础资料与参数无关，多类别基础资料由类型字段决定。
	 */
	public DynamicObjectType getComplexType(Object dataEntityOrType) {
		// The argument is ignored here; ItemClassProp overrides this to pick the type from the
		// row.
		return getComplexType();
	}

	@Override
	public DynamicObjectType getDynamicComplexPropertyType() {
		// Routes the framework's type query through getComplexType, so the lookup by id applies
		// there too.
		return getComplexType();
	}

	/** 显示属性；未设置时为被引用资料的名称字段。 */
	public String getDisplayProp() {
		// An empty name counts as unset, the same as null.
		if (displayProp != null && !displayProp.isEmpty()) {
			return displayProp;
		}
		DynamicObjectType type = getComplexType();
		// A type that is not a BasedataEntityType, or no type at all, gives null.
		return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNameProperty() : null;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	/** 被引用资料的编码字段名，缺省 "number"。 */
	public String getNumberProp() {
		DynamicObjectType type = getComplexType();
		if (type instanceof BasedataEntityType) {
			String number = ((BasedataEntityType) type).getNumberProperty();
			if (number != null && !number.isEmpty()) {
				return number;
			}
		}
		// Used when the type is not a basedata type or declares no number property.
		return "number";
	}

	/** F7 列表使用的布局（表单标识），未设置时用资料本身的列表。 */
	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	/** F7 样式：0 缺省，1 树形，2 列表。 */
	public int getF7Style() {
		return f7Style;
	}

	public void setF7Style(int f7Style) {
		this.f7Style = f7Style;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/**
	 * 给定数据包上本字段所引用资料的显示属性值（多语言取当前语言文本）。
	 */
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
		String display = getDisplayProp();
		// With no display name, or a name the referenced type lacks, the primary key is returned
		// instead.
		IDataEntityProperty prop = display == null ? null : refObj.getDataEntityType().getProperties().get(display);
		if (prop == null) {
			return refObj.getPkValue();
		}
		Object value = prop.getValue(refObj);
		// A found value is returned as text through toString; a null value stays null.
		return value == null ? null : value.toString();
	}

	@Override
	public String getFilterControlType() {
		return "basedata";
	}
}
