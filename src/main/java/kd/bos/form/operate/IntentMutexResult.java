/*
 * Plain result of taking or releasing an intent lock: a success flag and a message.
 */
package kd.bos.form.operate;

/**
 * 意向锁申请或释放的结果。
 */
public class IntentMutexResult {

	private boolean success;
	private String message;

	/**
	 * Yields success false and a null message until the setters run.
	 */
	public IntentMutexResult() {
	}

	public IntentMutexResult(boolean success, String message) {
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
}
