package kd.bos.entity.datamodel;

/**
 * 单据数据模型
 */
public interface IBillModel extends IDataModel {

	/** 主业务组织的主键，未设置时为 null */
	Long getMainOrgId();
}
