// Stand-in for the script engine pool's "not ready yet" error.
package kd.sdk.kingscript.exception;

public class EnginePoolNotReadyException extends ScriptException {
	private static final long serialVersionUID = 1L;

	public EnginePoolNotReadyException(String message) {
		super(message);
	}
}
