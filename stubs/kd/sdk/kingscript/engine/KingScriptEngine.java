// Stand-in for a script engine taken from the pool: it lists the module types it holds.
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.exception.ScriptException;

public class KingScriptEngine implements AutoCloseable {

	private final Map<String, List<String>> moduleTypes;
	private boolean closed;

	public KingScriptEngine(Map<String, List<String>> moduleTypes) {
		this.moduleTypes = moduleTypes;
	}

	/** The type names of the given modules, in module order; unknown modules give none. */
	public List<String> listModuleTypes(String[] modules) throws ScriptException {
		if (closed) {
			throw new ScriptException("engine closed");
		}
		List<String> result = new ArrayList<>();
		for (String module : modules) {
			List<String> types = moduleTypes.get(module);
			if (types != null) {
				result.addAll(types);
			}
		}
		return result;
	}

	@Override
	public void close() throws ScriptException {
		closed = true;
	}
}
