package org.solmerio.engine.persistence.cache;

/**
 * Base class of all storage caches.
 */
public abstract class StorageCacheBase {

	/**
	 * Invalidates the state of the cache (in thread-safe manner).
	 */
	public abstract void invalidateThreadSafe();
}
