// Stand-in for the host platform's distributed lock DLock: a lock by key on an in-process lock
// table. A key is held by one DLock object at a time; the object that holds it may take it again.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
	private static final Map<String, DLock> HELD = new HashMap<>();
	private final String key;
	private final String description;

	private DLock(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public static DLock create(String key) {
		return new DLock(key, key);
	}

	public static DLock create(String key, String description) {
		return new DLock(key, description);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock() {
		synchronized (HELD) {
			DLock holder = HELD.get(key);
			if (holder != null && holder != this) {
				return false;
			}
			HELD.put(key, this);
			return true;
		}
	}

	/** Waits until the key is free, then takes it. */
	public void lock() {
		synchronized (HELD) {
			while (!tryLock()) {
				try {
					HELD.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("interrupted waiting for lock " + description, e);
				}
			}
		}
	}

	/** Releases the key if this object holds it. */
	public void unlock() {
		synchronized (HELD) {
			if (HELD.get(key) == this) {
				HELD.remove(key);
				HELD.notifyAll();
			}
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
