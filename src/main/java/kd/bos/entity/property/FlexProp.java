/*
 * Flex field whose value is a package of dimension values, typed by the flex entity id given at
 * construction, which is passed on as the base entity id. Its extra work is turning each dimension
 * of that type into a filter field path under the main entity.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/**
 * 弹性域字段：值为一组维度值的数据包（类型为弹性域的 {@link kd.bos.entity.FlexEntityType}），
 * 可用的维度由所依附的基础资料字段（{@link #getBasePropertyKey()}）决定。
 */
public class FlexProp extends BasedataProp {

	private String basePropertyKey;
	private String flexTypeId;

	/**
	 * @param flexEntityId 弹性域实体类型标识
	 */
	public FlexProp(String name, String flexEntityId) {
		super(name, flexEntityId);
	}

	/** 所依附的基础资料字段名。 */
	public String getBasePropertyKey() {
		return basePropertyKey;
	}

	public void setBasePropertyKey(String basePropertyKey) {
		this.basePropertyKey = basePropertyKey;
	}

	/** 弹性域类型标识（{@link kd.bos.entity.flex.FlexEntityMetaUtils#getFlexType(String)}）。 */
	public String getFlexTypeId() {
		return flexTypeId;
	}

	public void setFlexTypeId(String flexTypeId) {
		this.flexTypeId = flexTypeId;
	}

	/**
	 * 各维度的过滤字段，名为 "弹性域字段.维度"（主键与 "_id" 辅助属性除外）。
	 */
	public CreateExtendFilterFieldsResult createExtendFilterFields(MainEntityType mainType) {
		List<FilterField> fields = new ArrayList<>();
		DynamicObjectType flexType = getComplexType();
		String path = getName();
		// A missing flex type or main type gives an empty result rather than an error.
		if (flexType != null && mainType != null) {
			IDataEntityProperty pk = flexType.getPrimaryKey();
			for (IDataEntityProperty dim : flexType.getProperties()) {
				// Skips the primary key, properties that are not fields, and helper properties
				// whose names end in _id.
				if (dim == pk || !(dim instanceof IFieldHandle) || dim.getName().endsWith("_id")) {
					continue;
				}
				// The path joins field and dimension names, so a flex field flex1 with dimension
				// dept gives flex1.dept.
				FilterField field = FilterField.create(mainType, path + "." + dim.getName(), true);
				// Paths the main type cannot resolve come back null and are dropped.
				if (field != null) {
					fields.add(field);
				}
			}
		}
		return new CreateExtendFilterFieldsResult(fields);
	}

	@Override
	public String getFilterControlType() {
		return "flex";
	}
}
