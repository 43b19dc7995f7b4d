/*
 * Mutable bean form of a compare operator, made by CompareTypeEnum.toCompareType for built-in
 * operators or filled through setters for custom ones, which FilterBuilder looks up by id.
 */
package kd.bos.entity.filter;

/**
 * 比较符：标识、名称、运算符、是否多值、是否需要输入值。
 */
public class CompareType {

	private String id;
	private String name;
	private String operate;
	/**
	 * multi marks operators that take a list of values, as IN and NOT IN do in CompareTypeEnum.
	 */
	private boolean multi;
	/**
	 * Defaults to true, so a bean made with the no-argument constructor expects a value;
	 * FilterObject.buildFilter rejects or drops rows whose operator needs input but have no value.
	 */
	private boolean needInput = true;

	public CompareType() {
	}

	public CompareType(String id, String name, String operate, boolean multi, boolean needInput) {
		this.id = id;
		this.name = name;
		this.operate = operate;
		this.multi = multi;
		this.needInput = needInput;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 运算符：=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、LIKE、NOT LIKE、IN、Not IN、IS NULL、IS NOT NULL、BETWEEN。 */
	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public boolean isNeedInput() {
		return needInput;
	}

	public void setNeedInput(boolean needInput) {
		this.needInput = needInput;
	}
}
