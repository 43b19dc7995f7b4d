/*
 * Resolves a dotted field path against an entity type into a filterable field, walking each
 * segment through the current type's properties, into reference types and entry item types. The
 * walk records the last reference on the path and its segment index, builds a dotted caption from
 * display names, and prefixes the query path with the owning entry when the first segment lives
 * inside an entry. From the final property's Java type it then derives a java.sql.Types code, a
 * value control type, a compare group and that group's default operators. convertToId reuses the
 * recorded reference index to rebuild the path ending on the reference's primary key.
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;

/**
 * 可过滤的字段：实体上的一个（可带点号的）字段路径，如 "qty"、"material.name"、"entry.qty"。
 */
public class FilterField {

	/** 比较符分组：文本、数值、日期、布尔、主键，9 为字段间比较。 */
	static final String GROUP_TEXT = "0";
	static final String GROUP_NUMBER = "1";
	static final String GROUP_DATE = "2";
	static final String GROUP_BOOLEAN = "3";
	/**
	 * GROUP_ID is set only when the final property is the primary key of the last reference,
	 * overriding the group picked by type.
	 */
	static final String GROUP_ID = "4";

	private MainEntityType entityType;
	private String fieldName;
	private String ormFieldName;
	private IDataEntityProperty fieldProp;
	/**
	 * latestParent and latestParentIndex mark the last reference on the path and its segment
	 * index; -1 means none was passed.
	 */
	private IDataEntityProperty latestParent;
	private int latestParentIndex = -1;
	/**
	 * The path after the last reference, or that reference's key name when the path ends on the
	 * reference itself.
	 */
	private String refPropKey;
	private LocaleString caption;
	private String filterControlType;
	private String compareGroupID;
	private int fieldType;
	/**
	 * The default operators of the compare group, replaceable through setCompareTypes.
	 */
	private List<CompareType> compareTypes = new ArrayList<>();

	/**
	 * Private so instances come only from create, which fills all the derived fields together.
	 */
	private FilterField() {
	}

	/**
	 * 按字段路径创建过滤字段；路径中有不存在的属性时返回 null。
	 * 首段可为分录字段（通过 findProperty 找到），路径中间可经过基础资料/关联单据（引用）与分录。
	 */
	public static FilterField create(MainEntityType entityType, String fieldName) {
		return create(entityType, fieldName, false);
	}

	/**
	 * 同 {@link #create(MainEntityType, String)}；throughFlex 为 true 时路径可经过弹性域字段，
	 * 弹性域维度的过滤字段只由 {@link FlexProp#createExtendFilterFields(MainEntityType)} 这样创建。
	 */
	public static FilterField create(MainEntityType entityType, String fieldName, boolean throughFlex) {
		// A null type or blank name gives null, the same as a path that does not resolve.
		if (entityType == null || StringUtils.isBlank(fieldName)) {
			return null;
		}
		String[] names = fieldName.split("\\.");
		FilterField field = new FilterField();
		field.entityType = entityType;
		field.fieldName = fieldName;
		String ormPrefix = "";
		StringBuilder caption = new StringBuilder();
		IDataEntityType type = entityType;
		IDataEntityProperty prop = null;
		for (int i = 0; i < names.length; i++) {
			// Each segment is looked up among the current type's direct properties; only the first
			// segment may fall back to findProperty, which can reach fields inside entries.
			prop = type.getProperties().get(names[i]);
			if (prop == null && i == 0) {
				prop = entityType.findProperty(names[i]);
				// Example: "qty" found on entry "entry" gets the query name "entry.qty" while
				// fieldName stays "qty"; a header field gets no prefix.
				if (prop != null && prop.getParent() != null && prop.getParent() != entityType) {
					ormPrefix = prop.getParent().getName() + ".";
				}
			}
			if (prop == null) {
				return null;
			}
			// Caption segments use the display name when it is present and not blank, otherwise
			// the property name.
			if (caption.length() > 0) {
				caption.append('.');
			}
			caption.append(prop.getDisplayName() == null || StringUtils.isBlank(prop.getDisplayName().toString())
					? prop.getName() : prop.getDisplayName().toString());
			// Only non-final segments must lead into a type: a reference records itself and
			// descends into its complex type, an entry descends into its item type, and any other
			// property makes the path invalid.
			if (i < names.length - 1) {
				// With throughFlex set, a flex property goes on to the reference and entry checks
				// below like any other property.
				if (prop instanceof FlexProp && !throughFlex) {
					return null;
				} else if (prop instanceof DynamicComplexProperty) {
					field.latestParent = prop;
					field.latestParentIndex = i;
					type = ((DynamicComplexProperty) prop).getComplexType();
				} else if (prop instanceof ICollectionProperty) {
					type = ((ICollectionProperty) prop).getItemType();
				} else {
					return null;
				}
				// A reference or entry whose type is null also ends the walk with null.
				if (type == null) {
					return null;
				}
			}
		}
		field.fieldProp = prop;
		// Example: a path "material" ending on a reference records it at index 0, sets refPropKey
		// to its key name ("id" when the type has no key) and makes that key the final property,
		// so the field is typed as a key.
		if (prop instanceof DynamicComplexProperty) {
			// 路径停在引用上：按引用的主键过滤
			field.latestParent = prop;
			field.latestParentIndex = names.length - 1;
			IDataEntityType refType = ((DynamicComplexProperty) prop).getComplexType();
			IDataEntityProperty pk = refType == null ? null : refType.getPrimaryKey();
			field.refPropKey = pk == null ? "id" : pk.getName();
			field.fieldProp = pk;
		} else if (field.latestParent != null) {
			// Example: "material.group.name" with both as references records group at index 1, so
			// refPropKey is "name".
			field.refPropKey = join(names, field.latestParentIndex + 1, names.length);
		}
		// ormPrefix is empty unless the first segment was found inside an entry.
		field.ormFieldName = ormPrefix + fieldName;
		field.caption = new LocaleString(caption.toString());
		// Runs last because it reads fieldProp and latestParent set above.
		field.initKind();
		return field;
	}

	/**
	 * Joins names from index from up to but not including to with dots; an empty range gives an
	 * empty string.
	 */
	private static String join(String[] names, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(names[i]);
		}
		return sb.toString();
	}

	/** 由末端属性的值类型确定 java.sql.Types、控件类型、比较符分组与比较符。 */
	private void initKind() {
		// A null final property, as for a reference whose type has no key, has no type and falls
		// through to text.
		Class<?> t = fieldProp == null ? null : fieldProp.getPropertyType();
		// True only when the final property is the very key object of the last reference's type,
		// such as a path ending on a reference or on its key.
		boolean isId = latestParent != null && fieldProp != null && latestParent instanceof DynamicComplexProperty
				&& ((DynamicComplexProperty) latestParent).getComplexType() != null
				&& ((DynamicComplexProperty) latestParent).getComplexType().getPrimaryKey() == fieldProp;
		// The first class that matches, as wrapper or primitive, sets the type code, the number
		// control and the number group.
		if (t == Long.class || t == long.class) {
			setKind(-5, "number", GROUP_NUMBER);
		} else if (t == Integer.class || t == int.class) {
			setKind(4, "number", GROUP_NUMBER);
		} else if (t == Short.class || t == short.class) {
			setKind(5, "number", GROUP_NUMBER);
		} else if (t == Byte.class || t == byte.class) {
			setKind(-6, "number", GROUP_NUMBER);
		} else if (t == BigDecimal.class) {
			setKind(3, "number", GROUP_NUMBER);
		} else if (t == Double.class || t == double.class) {
			setKind(8, "number", GROUP_NUMBER);
		} else if (t == Float.class || t == float.class) {
			setKind(7, "number", GROUP_NUMBER);
		} else if (t == Boolean.class || t == boolean.class) {
			setKind(-7, "checkbox", GROUP_BOOLEAN);
		} else if (t != null && Date.class.isAssignableFrom(t)) {
			// Date values split on property kind: DateProp gets the date control, any other
			// Date-typed property the datetime control, both in the date group.
			if (fieldProp instanceof DateProp) {
				setKind(91, "date", GROUP_DATE);
			} else {
				setKind(93, "datetime", GROUP_DATE);
			}
		} else {
			// Every other type, String and unknown classes included, is treated as text.
			setKind(12, "text", GROUP_TEXT);
		}
		// A key field keeps its type code but switches to the basedata control and the ID group;
		// otherwise a field handle's own non-blank control type replaces the default control.
		if (isId) {
			this.filterControlType = "basedata";
			this.compareGroupID = GROUP_ID;
		} else if (fieldProp instanceof IFieldHandle
				&& StringUtils.isNotBlank(((IFieldHandle) fieldProp).getFilterControlType())) {
			this.filterControlType = ((IFieldHandle) fieldProp).getFilterControlType();
		}
		// Operators come from the group as it stands now; a later setCompareGroupID does not
		// recompute them, so setCompareTypes is needed to keep both in step.
		this.compareTypes = createCompareTypes(this.compareGroupID);
	}

	private void setKind(int sqlType, String controlType, String groupId) {
		this.fieldType = sqlType;
		this.filterControlType = controlType;
		this.compareGroupID = groupId;
	}

	static List<CompareType> createCompareTypes(String groupId) {
		CompareTypeEnum[] enums;
		// Any id not matched here, GROUP_TEXT included, gets the text list; a null id throws
		// NullPointerException from the string switch.
		switch (groupId) {
		case GROUP_NUMBER:
			enums = new CompareTypeEnum[] { CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER,
					CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL,
					CompareTypeEnum.BETWEEN, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL,
					CompareTypeEnum.ISNOTNULL };
			break;
		case GROUP_DATE:
			// Dates leave out NOTEQUAL, IN and NOT IN, booleans get only the two equality tests,
			// and key fields drop ordering and LIKE.
			enums = new CompareTypeEnum[] { CompareTypeEnum.EQUAL, CompareTypeEnum.GREATER,
					CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL,
					CompareTypeEnum.BETWEEN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL };
			break;
		case GROUP_BOOLEAN:
			enums = new CompareTypeEnum[] { CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL };
			break;
		case GROUP_ID:
			enums = new CompareTypeEnum[] { CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN,
					CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL };
			break;
		default:
			enums = new CompareTypeEnum[] { CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.LIKE,
					CompareTypeEnum.NOTLIKE, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL,
					CompareTypeEnum.ISNOTNULL };
		}
		// Each call builds new CompareType beans, so changing one field's list does not affect
		// another field.
		List<CompareType> list = new ArrayList<>(enums.length);
		for (CompareTypeEnum e : enums) {
			list.add(e.toCompareType());
		}
		return list;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** 查询用的字段路径（分录字段带分录前缀）。 */
	public String getORMFieldName() {
		return ormFieldName;
	}

	/** 路径上最后一个引用属性（基础资料、关联单据）；没有引用时为 null。 */
	public IDataEntityProperty getLatestParent() {
		return latestParent;
	}

	/** 字段来源属性：有引用时为最后一个引用属性，否则为字段本身。 */
	public IDataEntityProperty getSrcFieldProp() {
		return latestParent != null ? latestParent : fieldProp;
	}

	/** 最后一个引用之后的属性路径，如 "material.name" 的 "name"；没有引用时为 null。 */
	public String getRefPropKey() {
		return refPropKey;
	}

	public LocaleString getCaption() {
		return caption;
	}

	/** 过滤值控件类型：text、number、date、datetime、checkbox、basedata。 */
	public String getFilterControlType() {
		return filterControlType;
	}

	/** 字段值的 java.sql.Types 类型码。 */
	public int getFieldType() {
		return fieldType;
	}

	/** 比较符分组标识，逗号分隔；含 "9" 表示支持字段间比较。 */
	public String getCompareGroupID() {
		return compareGroupID;
	}

	public void setCompareGroupID(String compareGroupID) {
		this.compareGroupID = compareGroupID;
	}

	public List<CompareType> getCompareTypes() {
		return compareTypes;
	}

	public void setCompareTypes(List<CompareType> compareTypes) {
		// Null becomes an empty list, so getCompareType then finds nothing and returns null.
		this.compareTypes = compareTypes == null ? new ArrayList<>() : compareTypes;
	}

	/** 按标识取本字段的比较符，没有时返回 null。 */
	public CompareType getCompareType(String compareTypeId) {
		// The first match by id wins, and entries with a null id never match.
		for (CompareType compareType : compareTypes) {
			if (compareType.getId() != null && compareType.getId().equals(compareTypeId)) {
				return compareType;
			}
		}
		return null;
	}

	/** 同一引用的主键字段，如 "material.name" 转为 "material.id"；没有引用时返回 null。 */
	public FilterField convertToId() {
		// The cast holds because create sets latestParent only from DynamicComplexProperty
		// instances.
		if (latestParent == null) {
			return null;
		}
		IDataEntityType refType = ((DynamicComplexProperty) latestParent).getComplexType();
		if (refType == null || refType.getPrimaryKey() == null) {
			return null;
		}
		String[] names = fieldName.split("\\.");
		// Example: "material.name" with material at index 0 and key "id" gives "material.id"; a
		// path that already names the key returns this field unchanged.
		String idName = join(names, 0, latestParentIndex + 1) + "." + refType.getPrimaryKey().getName();
		if (idName.equals(fieldName)) {
			return this;
		}
		// Resolved again from scratch without flex traversal, so the result is null if that path
		// does not resolve.
		return create(entityType, idName);
	}
}
