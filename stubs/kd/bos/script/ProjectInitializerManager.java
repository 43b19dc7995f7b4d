// Stand-in for the script project runtime: hands out engines over a module registry filled by the host.
package kd.bos.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;

public class ProjectInitializerManager {

	private static final Map<String, List<String>> MODULES = new LinkedHashMap<>();
	private static volatile boolean ready = true;

	/** Registers the type names a module holds. */
	public static synchronized void registerModule(String module, List<String> types) {
		MODULES.put(module, new ArrayList<>(types));
	}

	/** Marks the engine pool ready or still initialising. */
	public static void setReady(boolean isReady) {
		ready = isReady;
	}

	public static synchronized KingScriptEngine getEngine(boolean debug) throws ScriptException {
		if (!ready) {
			throw new EnginePoolNotReadyException("engine pool initialising");
		}
		return new KingScriptEngine(new LinkedHashMap<>(MODULES));
	}
}
