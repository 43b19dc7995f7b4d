/*
 * Builds filter-column descriptors for a main entity and offers static checks for main-org fields,
 * compare-type list editing and basedata display properties. getFilterColumns walks header fields
 * and then each first-level entry's fields; getBasedataDisplayProps extends reference fields to a
 * display path, FilterField validates that path and supplies compare types, and isMainOrgProp
 * flags the org column. Each column is a plain map keyed by fixed strings.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;

/**
 * 实体类型辅助方法：过滤列、主组织判断、比较符、基础资料显示属性。
 */
public final class EntityTypeUtil {

	/**
	 * Single shared instance; the only instance methods keep no state between calls.
	 */
	private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

	/**
	 * The six field-to-field operators that setCompareTypes adds or removes together, in this
	 * order.
	 */
	private static final CompareTypeEnum[] FIELD_COMPARE_TYPES = new CompareTypeEnum[] { CompareTypeEnum.FIELDEQUAL,
			CompareTypeEnum.FIELDNOTEQUAL, CompareTypeEnum.FIELDGREATEROREQUAL, CompareTypeEnum.FIELDGREATER,
			CompareTypeEnum.FIELDSMALLEROREQUAL, CompareTypeEnum.FIELDSMALLER };

	private EntityTypeUtil() {
	}

	public static EntityTypeUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * 实体的过滤列：单据头与分录（一层）的字段，基础资料按第一个显示属性（如 "material.name"），关联单据按单据编号。
	 * 多选基础资料、弹性域、物料类型字段与主键不作为过滤列。每列：fieldName、caption、type、entityId（引用的实体）、
	 * isMainOrg、compareGroupID、compareTypes（id、name、multi、needInput）。
	 */
	public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
		List<Map<String, Object>> columns = new ArrayList<>();
		if (entityType == null) {
			return columns;
		}
		// Header fields come first with no prefix, then each entry's fields prefixed with
		// "entryname.", in header property order.
		addFilterColumns(entityType, entityType, "", columns);
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp) {
				// Sub-entries below the first level are not reached, because addFilterColumns
				// skips collection properties.
				addFilterColumns(entityType, ((EntryProp) prop).getItemType(), prop.getName() + ".", columns);
			}
		}
		return columns;
	}

	private void addFilterColumns(MainEntityType entityType, IDataEntityType type, String prefix,
			List<Map<String, Object>> columns) {
		if (type == null) {
			return;
		}
		IDataEntityProperty pk = type.getPrimaryKey();
		for (IDataEntityProperty prop : type.getProperties()) {
			// The primary key, flex and item-class fields and every collection property are
			// skipped, so entries never become columns themselves.
			if (prop == pk || prop instanceof FlexProp || prop instanceof ItemClassProp
					|| prop instanceof ICollectionProperty) {
				continue;
			}
			String fieldName = prefix + prop.getName();
			String[] displayProps = getBasedataDisplayProps(prop);
			// For a basedata field "material" whose first display property is "name", fieldName
			// becomes "material.name"; inside entry "e" it is "e.material.name".
			if (displayProps != null && displayProps.length > 0) {
				fieldName = fieldName + "." + displayProps[0];
			}
			// FilterField resolves the path against the main entity; null means the path cannot be
			// filtered and the column is dropped.
			FilterField filterField = FilterField.create(entityType, fieldName);
			if (filterField == null) {
				continue;
			}
			Map<String, Object> column = new HashMap<>(16);
			column.put("fieldName", fieldName);
			// The caption falls back to the property name when the display name is null or blank.
			column.put("caption", prop.getDisplayName() == null || StringUtils.isBlank(prop.getDisplayName().toString())
					? prop.getName() : prop.getDisplayName().toString());
			// Basedata and ref-bill columns carry the referenced entity id; all other columns take
			// their type from FilterField.
			if (prop instanceof BasedataProp) {
				column.put("type", "basedata");
				column.put("entityId", ((BasedataProp) prop).getBaseEntityId());
			} else if (prop instanceof RefBillProp) {
				column.put("type", "refbill");
				column.put("entityId", ((RefBillProp) prop).getBillEntityId());
			} else {
				column.put("type", filterField.getFilterControlType());
			}
			column.put("isMainOrg", isMainOrgProp(prop));
			column.put("compareGroupID", filterField.getCompareGroupID());
			List<Map<String, Object>> compareTypes = new ArrayList<>();
			for (CompareType compareType : filterField.getCompareTypes()) {
				Map<String, Object> ct = new HashMap<>(8);
				ct.put("id", compareType.getId());
				ct.put("name", compareType.getName());
				ct.put("multi", compareType.isMulti());
				ct.put("needInput", compareType.isNeedInput());
				compareTypes.add(ct);
			}
			column.put("compareTypes", compareTypes);
			columns.add(column);
		}
	}

	/** 是否为主组织字段：MainOrgProp，或所属实体的主组织字段。 */
	public static boolean isMainOrgProp(IDataEntityProperty prop) {
		if (prop == null) {
			return false;
		}
		if (prop instanceof MainOrgProp) {
			return true;
		}
		IDataEntityType parent = prop.getParent();
		// Otherwise matches the name against the parent's main-org setting, ignoring case, so a
		// plain field named like the configured main org also counts.
		return parent instanceof MainEntityType && StringUtils.isNotBlank(((MainEntityType) parent).getMainOrg())
				&& ((MainEntityType) parent).getMainOrg().equalsIgnoreCase(prop.getName());
	}

	/**
	 * 加上（fieldCompare 为 true）或去掉（false）字段间比较的比较符，返回同一列表。
	 */
	public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean fieldCompare) {
		// These ids are used only by the removal branch.
		Set<String> fieldCompareIds = new LinkedHashSet<>();
		for (CompareTypeEnum e : FIELD_COMPARE_TYPES) {
			fieldCompareIds.add(e.getId());
		}
		if (fieldCompare) {
			// Ids already present are skipped, so repeated calls add no duplicates; missing
			// operators are appended in FIELD_COMPARE_TYPES order.
			Set<String> existing = new LinkedHashSet<>();
			for (CompareType compareType : compareTypes) {
				existing.add(compareType.getId());
			}
			for (CompareTypeEnum e : FIELD_COMPARE_TYPES) {
				if (!existing.contains(e.getId())) {
					compareTypes.add(e.toCompareType());
				}
			}
		} else {
			// Removes in place through the iterator, so the caller's list changes and must support
			// removal, just as the other branch needs add.
			for (Iterator<CompareType> it = compareTypes.iterator(); it.hasNext();) {
				if (fieldCompareIds.contains(it.next().getId())) {
					it.remove();
				}
			}
		}
		return compareTypes;
	}

	/**
	 * 基础资料（多选基础资料、关联单据）字段的显示属性：显示属性与编码属性（关联单据为单据编号）；其它字段或 null 返回 null。
	 */
	public static String[] getBasedataDisplayProps(IDataEntityProperty prop) {
		BasedataProp basedataProp = null;
		if (prop instanceof BasedataProp) {
			basedataProp = (BasedataProp) prop;
		} else if (prop instanceof MulBasedataProp) {
			basedataProp = ((MulBasedataProp) prop).getRefBaseProp();
		} else if (prop instanceof RefBillProp) {
			// A ref-bill field shows only the target bill's bill-number field; a target that is
			// not a MainEntityType, or has a blank bill number, gives null.
			IDataEntityType refType = ((RefBillProp) prop).getComplexType();
			String billNo = refType instanceof MainEntityType ? ((MainEntityType) refType).getBillNo() : null;
			return StringUtils.isBlank(billNo) ? null : new String[] { billNo };
		}
		if (basedataProp == null) {
			return null;
		}
		// The set keeps the display property first and drops a duplicate: display "name" with
		// number "number" gives ["name", "number"], while both "number" gives ["number"].
		Set<String> props = new LinkedHashSet<>();
		if (StringUtils.isNotBlank(basedataProp.getDisplayProp())) {
			props.add(basedataProp.getDisplayProp());
		}
		if (StringUtils.isNotBlank(basedataProp.getNumberProp())) {
			props.add(basedataProp.getNumberProp());
		}
		// Null, not an empty array, when neither property is set.
		return props.isEmpty() ? null : props.toArray(new String[0]);
	}
}
