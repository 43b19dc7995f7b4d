/*
 * Immutable argument object for building a flex field's front-end metadata. It holds the form, the
 * flex field key, the flex type id and the ids of the dimension properties to show. Values are
 * stored as given, without null checks.
 */
package kd.bos.entity.flex;

import java.util.List;

/**
 * 生成弹性域前端元数据的参数：表单、弹性域字段、弹性域类型与要显示的维度属性。
 */
public class CreateFlexMetaArgs {

	private final String formId;
	private final String flexFieldKey;
	private final String flexTypeId;
	private final List<Long> propertyIds;

	public CreateFlexMetaArgs(String formId, String flexFieldKey, String flexTypeId, List<Long> propertyIds) {
		this.formId = formId;
		this.flexFieldKey = flexFieldKey;
		this.flexTypeId = flexTypeId;
		this.propertyIds = propertyIds;
	}

	public String getFormId() {
		return formId;
	}

	public String getFlexFieldKey() {
		return flexFieldKey;
	}

	public String getFlexTypeId() {
		return flexTypeId;
	}

	public List<Long> getPropertyIds() {
		return propertyIds;
	}
}
