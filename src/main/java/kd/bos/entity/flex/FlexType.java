/*
 * Immutable pair of a flex type id and the class name of its dimension base-data service.
 */
package kd.bos.entity.flex;

/**
 * 弹性域类型：标识与提供维度基础资料的服务类名。
 */
public class FlexType {

	private final String id;
	private final String basedataService;

	public FlexType(String id, String basedataService) {
		this.id = id;
		this.basedataService = basedataService;
	}

	public String getId() {
		return id;
	}

	/** 维度基础资料服务（IFlexBasedataService 实现类名），空时用缺省服务。 */
	public String getBasedataService() {
		return basedataService;
	}
}
