// Stand-in for the script engine's error type.
package kd.sdk.kingscript.exception;

public class ScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}
}
