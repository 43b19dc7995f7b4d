/*
 * Adds main-org and bill-number field names and a permission setting to EntityType;
 * BillEntityType, EntityTypeUtil and RefEntityType read them.
 */
package kd.bos.entity;

/**
 * 主实体类型（单据、基础资料的数据包类型），含主组织、单据编号和权限控制设置。
 */
public class MainEntityType extends EntityType {

	private String mainOrg;
	private String billNo;
	/**
	 * Starts as an empty setting rather than null, though the setter accepts null.
	 */
	private PermissionControlType permissionControlType = new PermissionControlType();

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	/** 主组织字段名，没有时为 null。 */
	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** 单据编号字段名。 */
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public PermissionControlType getPermissionControlType() {
		return permissionControlType;
	}

	public void setPermissionControlType(PermissionControlType permissionControlType) {
		this.permissionControlType = permissionControlType;
	}
}
