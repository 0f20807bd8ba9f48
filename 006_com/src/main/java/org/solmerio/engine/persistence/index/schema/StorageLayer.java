package org.solmerio.engine.persistence.index.schema;

import java.io.File;
import java.util.Optional;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A layer of various storage mechanisms and corresponding caches which are
 * currently wired to be accessed as a single storage layer.
 * <p>
 * This can e.g. be used to simplify operations supposed to handle both of
 * these.
 * 
 */
public class StorageLayer {

	/** Name used for the special global partition */
	public static final String GLOBAL_PARTITION = "__global__";

	/** The raw storage system provider (i.e., without any caching) */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/**
	 * The directory of the storage layer, null if no local directory is
	 * available.
	 */
	private final File storageDirectory;

	/** The corresponding cache provider */
	private final StorageCacheProvider storageCacheProvider;

	/** The message broker. */
	private final IMessageBroker messageBroker;

	/**
	 * Creates a new storage layer without local storage directory.
	 * 
	 * @param messageBroker
	 *            may be null, but uses of the storage system provider have to
	 *            explicitly pass in real message brokers in that case.
	 */
	public StorageLayer(IStorageSystemProvider rawStorageSystemProvider,
			StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		// A null directory makes getStorageDirectory() return empty.
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker,
				null);
	}

	/**
	 * Creates a new storage layer with a local storage directory.
	 * 
	 * @param messageBroker
	 *            may be null, but uses of the storage system provider have to
	 *            explicitly pass in real message brokers in that case.
	 */
	public StorageLayer(IStorageSystemProvider rawStorageSystemProvider,
			StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker, File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/** Get raw storage system provider (i.e., without caching) */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/** Get corresponding storage system cache provider */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Get message broker */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/**
	 * Gets a raw (i.e., cacheless) global storage system. The name is the
	 * {@link #GLOBAL_PARTITION} marker.
	 */
	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION);
	}

	/**
	 * Gets a global storage system. The name is the {@link #GLOBAL_PARTITION}
	 * marker.
	 */
	public SchemaAwareStorageSystem openGlobalStorageSystem()
			throws StorageException {
		// Each call opens a new raw storage system. The cache provider is looked up by partition
		// name, so all wrappers of the global partition share one cache provider.
		return new SchemaAwareStorageSystem(
				rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION),
				getStorageSystemCacheProvider(GLOBAL_PARTITION));
	}

	/**
	 * Gets a storage system cache provider for the given storage system name.
	 */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(
			String storageSystemName) {
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/** Saves the given index schema as new global storage schema */
	public void saveGlobalIndexSchema(IndexSchema indexSchema)
			throws StorageException {
		// The schema is written to the raw, uncached storage system, so no cache of the global
		// partition is touched by this write.
		indexSchema.save(
				rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION));
	}

	/** Opens a global index. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> clazz,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Every call opens and wraps a new global storage system before opening the index.
		return openGlobalStorageSystem().openGlobalIndex(clazz,
				historyAccessOption);
	}

	/** Opens a global index. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> clazz)
			throws StorageException {
		// Passes null as the history access option; how null is handled is left to the storage
		// system.
		return openGlobalIndex(clazz, null);
	}

	/**
	 * Gets a raw project storage system. The name is the given ID, but without
	 * caches.
	 */
	public IStorageSystem openRawProjectStorageSystem(String projectId)
			throws StorageException {
		// Every project path goes through this check, so a project ID equal to the global
		// partition name can never reach the global storage system by this route.
		CCSMAssert.isFalse(GLOBAL_PARTITION.equals(projectId),
				"Can't open storage system with name of the global partition: "
						+ GLOBAL_PARTITION);
		return rawStorageSystemProvider.openStorageSystem(projectId);
	}

	/** Gets a project storage system. The name is the given ID. */
	public SchemaAwareStorageSystem openProjectStorageSystem(String projectId)
			throws StorageException {
		try {
			return new SchemaAwareStorageSystem(
					openRawProjectStorageSystem(projectId),
					getStorageSystemCacheProvider(projectId));
		} catch (SchemaNotFoundException e) {
			// This clause sits before the StorageException clause so a missing schema keeps its
			// own exception type, with the project ID added, instead of being wrapped as a generic
			// storage error.
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + projectId
							+ "'." + "Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + projectId
							+ "'",
					e);
		}
	}

	/** Saves the given index schema as new project storage schema */
	public void saveProjectIndexSchema(String projectId, IndexSchema indexSchema)
			throws StorageException {
		// Like the global variant, this writes to the raw storage system without caches.
		indexSchema.save(openRawProjectStorageSystem(projectId));
	}

	/**
	 * Decorates the raw storage system provider with the given decorator and
	 * returns a new {@link StorageLayer} using the decorated provider. The
	 * cache provider and message broker are shared with this layer.
	 */
	public StorageLayer decorate(IStorageSystemProviderDecorator decorator) {
		// The four-argument constructor is used here, so the decorated layer keeps the storage
		// directory of this layer.
		return new StorageLayer(decorator.decorate(rawStorageSystemProvider),
				storageCacheProvider, messageBroker, storageDirectory);
	}

	/**
	 * Returns the storage directory, for locally available storage layers, or
	 * empty if no directory is associated with this storage layer.
	 */
	public Optional<File> getStorageDirectory() {
		return Optional.ofNullable(storageDirectory);
	}
}
