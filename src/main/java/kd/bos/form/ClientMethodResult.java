/*
 * Serializable result of a client method call: a success flag, false until set, and an untyped
 * result object.
 */
package kd.bos.form;

import java.io.Serializable;

/**
 * 客户端方法（如签名）的执行结果
 */
public class ClientMethodResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;

	private Object result;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
