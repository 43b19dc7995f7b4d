/*
 * Maps each flex data control strategy to the code stored in its ctrlstrategy field.
 */
package kd.bos.form.operate.webapi;

/**
 * 辅助资料的控制策略（辅助资料的 ctrlstrategy 字段值）
 */
public enum FlexPropCtrlStrategyTypeEnum {
	/** 创建组织及下级可用 */
	CREATORORG_AND_SUBORDINATE("1"),
	/** 分类创建组织及下级可用 */
	CLASSORG_AND_SUBORDINATE("2"),
	/** 私有：仅创建组织可用 */
	PRIVATE("3");

	private final String type;

	FlexPropCtrlStrategyTypeEnum(String type) {
		this.type = type;
	}

	/**
	 * Returns the stored code, e.g. "3" for PRIVATE.
	 */
	public String getType() {
		return this.type;
	}
}
