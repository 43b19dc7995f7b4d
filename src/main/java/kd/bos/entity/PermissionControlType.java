/*
 * Holds permission-control settings for an entity: two dimension field names and a control flag,
 * all plain values that default to null or false.
 */
package kd.bos.entity;

/**
 * 实体的权限控制设置：数据维度字段、辅助维度字段、是否按维度字段控制。
 */
public class PermissionControlType {

	/**
	 * Field names are stored as given; nothing here checks them against the entity.
	 */
	private String dataDimensionField;
	private String dataAssistDimensionField;
	private boolean controlFunction;

	public String getDataDimensionField() {
		return dataDimensionField;
	}

	public void setDataDimensionField(String dataDimensionField) {
		this.dataDimensionField = dataDimensionField;
	}

	public String getDataAssistDimensionField() {
		return dataAssistDimensionField;
	}

	public void setDataAssistDimensionField(String dataAssistDimensionField) {
		this.dataAssistDimensionField = dataAssistDimensionField;
	}

	public boolean isControlFunction() {
		return controlFunction;
	}

	public void setControlFunction(boolean controlFunction) {
		this.controlFunction = controlFunction;
	}
}
