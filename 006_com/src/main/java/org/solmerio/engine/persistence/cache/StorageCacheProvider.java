package org.solmerio.engine.persistence.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Class to manage {@link StorageCacheBase}. These caches may live
 * transcending storage instances (e.g. execution systems). Concrete cache
 * instances are keyed on execution system and cache type.
 * 
 * As {@link StorageCacheBase} abstraction is intended to solve caching issues
 * usually only few caches will actually be used. However, these may be placed
 * within caches using the {@link StorageCacheBase} implementation themselves.
 * 
 */
public class StorageCacheProvider {

	/**
	 * Channel constant to send invalidation requests. The full channel
	 * identifier should contain more than that name.
	 */
	private static final String CACHE_INVALIDATION_SEND_CHANNEL = "cache-provider-invalidation";

	/** Factories for each cache by its type. */
	private final Map<Class<? extends StorageCacheBase>, Supplier<StorageCacheBase>> cacheFactoriesByClass = new HashMap<>();

	/**
	 * Cache for each cache type and storage system. For each storage, caches are
	 * bound to only a single type, therefore a two-dimensional hash map by value
	 * is fine.
	 */
	private final TwoDimHashMap<String, Class<? extends StorageCacheBase>, StorageCacheBase> cachesByStorageSystemAndCacheClass = new TwoDimHashMap<>();

	/** Message broker for cross server(instance) cache synchronization. */
	private final IMessageBroker messageBroker;

	/** Constructor. Called by {@link StorageCacheRegistry#createCacheProvider(IMessageBroker)}. */
	/* package */ StorageCacheProvider(List<Supplier<StorageCacheBase>> cacheFactories,
			IMessageBroker messageBroker) {
		// Each factory is called once here only to learn the concrete class it builds, and that
		// instance is thrown away. If two factories build the same class, the later one replaces
		// the earlier. Factories registered after construction are never seen by this provider.
		cacheFactories.forEach(factory -> cacheFactoriesByClass.put(factory.get().getClass(), factory));
		this.messageBroker = messageBroker;
	}

	/**
	 * Overall invalidation of all caches bound to storage systems. Such a call
	 * could be e.g. useful if an external tool changes the contents of a storage
	 * system.
	 */
	public synchronized void invalidateCaches() {
		// Only storage systems that already got a cache through getCache appear here. The nested
		// call locks the same monitor again, which Java allows because the lock is reentrant.
		cachesByStorageSystemAndCacheClass.getFirstKeys().forEach(this::invalidateCachesForStorageSystem);
	}

	/**
	 * Returns a cache provider for the global (e.g. not storage system bound) cache.
	 */
	public StorageSystemCacheProvider getGlobalStorageSystemCacheProvider() {
		return getCacheProvider("__global__");
	}

	/**
	 * Creates a provider for the cache. The caches returned by such a provider will
	 * communicate on the given storage system name.
	 */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return new StorageSystemCacheProvider(storageSystemName);
	}

	/**
	 * @return the channel identifier used for sending invalidation messages on the
	 *         message broker for given storage and cache type
	 */
	public static String buildMessageChannelId(String storageSystemName,
			Class<? extends StorageCacheBase> cacheClass) {
		// Example: "cache-provider-invalidation/sys1/a.b.MyCache". Listener registration and
		// sending both build the id here, so the two must stay identical.
		return CACHE_INVALIDATION_SEND_CHANNEL + "/" + storageSystemName + "/" + cacheClass.getName();
	}

	/**
	 * Invalidates all caches for the given storage system (e.g. after a commit).
	 * The order of invalidation first invalidates the local cache and then sends
	 * the message to e.g. clustered instances.
	 */
	private synchronized void invalidateCachesForStorageSystem(String storageSystemName) {
		// A storage system with no created caches has no second map; Optional turns that case into
		// a no-op.
		Optional.ofNullable(cachesByStorageSystemAndCacheClass.getSecondMap(storageSystemName))
				.ifPresent(cachesByClass -> cachesByClass.forEach((cacheClass, cache) -> {
					// The local cache is invalidated before the message goes to other instances.
					cache.invalidateThreadSafe();
					messageBroker.sendMessage(buildMessageChannelId(storageSystemName, cacheClass),
							"Invalidation of all caches for storage system: " + storageSystemName);
				}));
	}

	/**
	 * Thin wrapper around {@link StorageCacheProvider} hiding the storage system
	 * context for cache access and invalidation.
	 */
	public class StorageSystemCacheProvider {

		/** Storage system this provider is bound to. */
		private final String storageSystemName;

		/** Constructor. See {@link StorageCacheProvider#getCacheProvider(String)}. */
		private StorageSystemCacheProvider(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		/**
		 * Returns the requested cache or creates and initializes a new one in case it
		 * doesn't exist already.
		 */
		@SuppressWarnings("unchecked")
		private synchronized <T extends StorageCacheBase> T getCache(Class<T> cacheClass) {
			synchronized (StorageCacheProvider.this) {
				StorageCacheBase cache = cachesByStorageSystemAndCacheClass.getValue(storageSystemName, cacheClass);
				if (cache == null) {
					// The class must match a registered factory exactly, otherwise get returns null
					// and this line throws NullPointerException.
					cache = cacheFactoriesByClass.get(cacheClass).get();
					// The listener is registered once per new instance, before the instance becomes
					// visible in the map.
					bindMessageBroker(cache);
					cachesByStorageSystemAndCacheClass.putValue(storageSystemName, cacheClass, cache);
				}
				// Checks the factory result before the unchecked cast below.
				CCSMAssert.isInstanceOf(cache, cacheClass);
				return (T) cache;
			}
		}

		/**
		 * Binds cache to message broker, e.g. so that invalidation from other instances
		 * will be read.
		 */
		private synchronized void bindMessageBroker(StorageCacheBase cache) {
			// The channel uses the runtime class, which is the same key the factory map and the
			// senders use.
			messageBroker.registerListener(
					buildMessageChannelId(storageSystemName, cache.getClass()), message -> cache.invalidateThreadSafe());
		}

		/**
		 * Provides synchronized access to the cache of given type for given cache
		 * context (e.g. storage system).
		 */
		public <T extends StorageCacheBase> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			// A new wrapper is made on each call, but all wrappers lock the same cache instance.
			return new SynchronizedCacheAccess<>(getCache(cacheClass), storageSystemName, messageBroker);
		}

		/**
		 * Invalidates all caches by this provider.
		 */
		public synchronized void invalidateCaches() {
			invalidateCachesForStorageSystem(storageSystemName);
		}
	}

}
