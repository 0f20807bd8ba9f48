package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/**
 * Provides named locks that are shared by all instances of a (possibly distributed) server.
 */
public interface ILockProvider {

	/** Returns the lock of the given name. The same name always yields the same lock. */
	Lock obtainLock(String name);
}
