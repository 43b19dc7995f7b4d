/*
 * Base for form operations; it holds the operation's key, which is null until set.
 */
package kd.bos.form.operate;

/**
 * 界面操作的基类：操作标识
 */
public abstract class AbstractOperate {

	private String operateKey;

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}
}
