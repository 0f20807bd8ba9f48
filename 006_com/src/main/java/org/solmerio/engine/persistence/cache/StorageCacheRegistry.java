package org.solmerio.engine.persistence.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;

/**
 * Registry for stateless cache factories. Factories get initialized once and provide a
 * {@link StorageCacheProvider} that creates application lifetime value caches.
 */
public class StorageCacheRegistry {

    /** Index cache factories for creation of a new provider. */
    private static final List<Supplier<StorageCacheBase>> INDEX_CACHE_FACTORIES = new ArrayList<>();

    /**
     * Registers a cache factory as global cache. Global caches will be provided by
     * {@link StorageCacheProvider#getGlobalStorageSystemCacheProvider()}
     */
    public static synchronized void registerGlobalCacheFactory(Supplier<StorageCacheBase> indexCacheFactory) {
        // The list is only appended to. A provider reads it once in its constructor, so it sees
        // only the factories registered before it was created.
        INDEX_CACHE_FACTORIES.add(indexCacheFactory);
    }

    /**
     * Creates a new, stateful {@link StorageCacheProvider}. A new cache provider is either required in
     * tests and dependency injection systems or other systems that require
     * independent caches (e.g. different spring context on same virtual machine).
     */
    public static synchronized StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
        // Each provider gets its own cache maps, so two providers never share caches, even for the
        // same storage system name.
        return new StorageCacheProvider(INDEX_CACHE_FACTORIES, messageBroker);
    }

    /**
     * Creates a stateful {@link StorageCacheProvider} that uses a local message
     * broker. This is useful when operating in a single-instance context without
     * dependency injection.
     */
    private static StorageCacheProvider createStandaloneGlobalCacheProvider() {
        // This method is not synchronized itself and is only reached through the synchronized
        // createStandaloneCacheProvider.
        return new StorageCacheProvider(INDEX_CACHE_FACTORIES, new LocalMessageBroker());
    }

    /** Shortcut available if no storage system is known. */
    public static synchronized StorageCacheProvider.StorageSystemCacheProvider createStandaloneCacheProvider() {
        // Each call builds a fresh provider and a fresh local broker, so two results share no
        // caches or invalidations.
        return createStandaloneGlobalCacheProvider().getCacheProvider("dummy");
    }

}
