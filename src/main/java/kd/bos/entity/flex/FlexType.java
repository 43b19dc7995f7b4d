package kd.bos.entity.flex;

/**
 * 弹性域类型：标识、编码与提供维度基础资料的服务类名。
 */
public class FlexType {

	private String id;
	private String number;
	private String basedataService;

	public FlexType() {
	}

	public FlexType(String id, String number, String basedataService) {
		this.id = id;
		this.number = number;
		this.basedataService = basedataService;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/** 维度基础资料服务（IFlexBasedataService 实现类名），空时用缺省服务。 */
	public String getBasedataService() {
		return basedataService;
	}

	public void setBasedataService(String basedataService) {
		this.basedataService = basedataService;
	}
}
