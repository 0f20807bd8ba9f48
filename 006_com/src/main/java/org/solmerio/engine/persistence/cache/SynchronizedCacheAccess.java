package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class to provide synchronized access to {@link StorageCacheBase}s.
 * 
 */
public class SynchronizedCacheAccess<CACHE extends StorageCacheBase> {

	/** Cache to act upon. */
	private final CACHE indexCache;

	/** See {@link SynchronizedCacheAccess#SynchronizedCacheAccess(StorageCacheBase, String, IMessageBroker)} */
	private final String storageSystemName;

	/** See {@link SynchronizedCacheAccess#SynchronizedCacheAccess(StorageCacheBase, String, IMessageBroker)} */
	private final IMessageBroker messageBroker;

	/** Constructor. */
	public SynchronizedCacheAccess(CACHE indexCache, String storageSystemName, IMessageBroker messageBroker) {
		this.indexCache = indexCache;
		this.storageSystemName = storageSystemName;
		this.messageBroker = messageBroker;
	}

	/**
	 * Performs access in {@link SynchronizedCacheAccess#indexCache} upon given function and returns its value.
	 *
	 */
	public <VALUE> VALUE getOrUpdate(CollectionUtils.FunctionWithException<CACHE, VALUE, StorageException> cacheAccess)
			throws StorageException {
		// The whole function runs under the cache's monitor, so a read, check and update sequence
		// is atomic against other getOrUpdate calls on the same cache.
		synchronized (indexCache) {
			return cacheAccess.apply(indexCache);
		}
	}

	/**
	 * Invalidates the cache on a global and local level.
	 * @param reason given for invalidation - can be informative/used for logs
	 */
	public void invalidate(String reason) {
		// This runs outside the monitor and relies on invalidateThreadSafe. The broadcast uses the
		// channel the provider's listeners were bound to.
		indexCache.invalidateThreadSafe();
		messageBroker.sendMessage(
				StorageCacheProvider.buildMessageChannelId(storageSystemName, indexCache.getClass()), reason);
	}
}
