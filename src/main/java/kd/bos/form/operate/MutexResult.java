/*
 * Result of taking or releasing an exclusive lock: a success flag, a message, and the ids of the
 * other pages involved.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * 排它锁申请或释放的结果。
 */
public class MutexResult {

	private boolean success;
	private String message;
	/**
	 * Starts empty, so a result with no other pages gives an empty list rather than null; the
	 * setter stores whatever list it is given.
	 */
	private List<String> lockingPageIds = new ArrayList<>();

	/**
	 * Defaults to failure with no message.
	 */
	public MutexResult() {
	}

	public MutexResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** 持有锁的其他页面：申请失败时是占用者，销毁申请时是被销毁者 */
	public List<String> getLockingPageIds() {
		return lockingPageIds;
	}

	public void setLockingPageIds(List<String> lockingPageIds) {
		this.lockingPageIds = lockingPageIds;
	}
}
