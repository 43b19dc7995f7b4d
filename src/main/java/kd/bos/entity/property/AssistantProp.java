/*
 * Basedata reference that also records, as text, which assistant data category it draws from. The
 * category is set after construction.
 */
package kd.bos.entity.property;

/**
 * 辅助资料字段：引用某一辅助资料类别下的数据。
 */
public class AssistantProp extends BasedataProp {

	private String asstTypeId;

	public AssistantProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	/** 辅助资料类别的主键（文本）。 */
	public String getAsstTypeId() {
		return asstTypeId;
	}

	public void setAsstTypeId(String asstTypeId) {
		this.asstTypeId = asstTypeId;
	}
}
