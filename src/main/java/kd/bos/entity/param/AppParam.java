/*
 * Groups the three values that identify one application parameter lookup.
 */
package kd.bos.entity.param;

/**
 * 读应用参数的键：应用、组织与参数视图类型。
 */
public class AppParam {

	private String appId;
	/**
	 * Primitive long, so an unset organisation reads as 0 rather than null.
	 */
	private long orgId;
	private String viewType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
}
