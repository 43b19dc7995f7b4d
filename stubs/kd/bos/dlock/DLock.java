// Stand-in for the distributed lock service: named locks held in this process, never blocking.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {

	private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

	private final String name;

	private DLock(String name) {
		this.name = name;
	}

	public static DLock create(String name) {
		return new DLock(name);
	}

	/** Takes the named lock if nobody holds it; does not wait. */
	public boolean tryLock() {
		DLock holder = HOLDERS.putIfAbsent(name, this);
		return holder == null || holder == this;
	}

	/** Releases the lock when this instance holds it; harmless otherwise. */
	public void unlock() {
		HOLDERS.remove(name, this);
	}
}
