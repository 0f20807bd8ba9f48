package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexCreator;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/**
 * Storage system that knows the {@link IndexSchema} of the wrapped storage system and opens
 * indexes in it: each index is stored in the store named in its {@link Index} annotation, with the
 * storage options of the schema entry of that store.
 * <p>
 * {@link #openStore(String)} returns the plain store of the wrapped system. Index stores are
 * layered: the plain store is wrapped for encryption ({@link EStorageOption#ENCRYPTED}), then for
 * compression ({@link EStorageOption#COMPRESSED}), then for branch and history access
 * ({@link EStorageOption#BRANCHED}).
 */
public class SchemaAwareStorageSystem implements IStorageSystem {

	/** The wrapped storage system. */
	protected final IStorageSystem storageSystem;

	/** The schema of the storage system. */
	private final IndexSchema schema;

	/** Creates the index instances. */
	private final IndexCreator indexCreator;

	/** Creates a storage system with the schema saved in the given one and a standalone cache. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem) throws StorageException {
		this(storageSystem, IndexSchema.load(storageSystem));
	}

	/** Creates a storage system with the given schema and a standalone cache. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema) {
		this(storageSystem, schema, StorageCacheRegistry.createStandaloneCacheProvider());
	}

	/** Creates a storage system with the schema saved in the given one and the given caches. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		this(storageSystem, IndexSchema.load(storageSystem), cacheProvider);
	}

	/** Creates a storage system with the given schema and caches. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema,
			StorageSystemCacheProvider cacheProvider) {
		this.storageSystem = storageSystem;
		this.schema = schema;
		this.indexCreator = new IndexCreator(cacheProvider);
	}

	/** Returns the schema. */
	public IndexSchema getSchema() {
		return schema;
	}

	/** Returns whether the schema has an entry for the store of the given name. */
	public boolean hasIndex(String storeName) {
		return schema.getEntry(storeName) != null;
	}

	/** Returns the plain store (without any storage options applied) of the wrapped system. */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return storageSystem.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		storageSystem.close();
	}

	/**
	 * Opens the store of the given name for the index class. The store must have an entry in the
	 * schema; if checkIndexClass is set, the entry must hold the given index class (or a subclass).
	 * The plain store is opened from the given storage system and wrapped for encryption and
	 * compression. If a history access option is given, branched stores are accessed accordingly;
	 * otherwise the raw branched data is returned.
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IStorageIndex> indexClass,
			IStorageSystem plainStorageSystem, boolean checkIndexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new StorageException("Store " + storeName + " is not part of the index schema");
		}
		if (checkIndexClass) {
			checkIndexClass(storeName, entry, indexClass);
		}
		IStore store = applyValueOptions(plainStorageSystem.openStore(storeName), entry);
		if (historyAccessOption != null) {
			store = historyAccessOption.createStore(store, entry);
		}
		return store;
	}

	/** Checks that the schema entry holds the index class (or a subclass of it). */
	private static void checkIndexClass(String storeName, SchemaEntry entry, Class<?> indexClass)
			throws StorageException {
		if (entry.getIndexClass().equals(indexClass.getName())) {
			return;
		}
		try {
			Class<?> entryClass = Class.forName(entry.getIndexClass(), false, indexClass.getClassLoader());
			if (indexClass.isAssignableFrom(entryClass)) {
				return;
			}
		} catch (ClassNotFoundException e) {
			// reported below
		}
		throw new StorageException("Store " + storeName + " holds index " + entry.getIndexClass() + ", not "
				+ indexClass.getName());
	}

	/**
	 * Wraps the plain store for the encryption and compression options of the entry. Stores already
	 * encrypted by the provider (see {@link AutoEncryptingStorageSystemProvider}) are not encrypted
	 * again.
	 */
	private static IStore applyValueOptions(IStore store, SchemaEntry entry) {
		if (entry.usesOption(EStorageOption.ENCRYPTED) && !(store instanceof EncryptingStore)) {
			store = new EncryptingStore(store);
		}
		if (entry.usesOption(EStorageOption.COMPRESSED)) {
			store = new CompressingStore(store);
		}
		return store;
	}

	/** Opens the project index of the given class in the store named in its annotation. */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(indexClass, getStoreName(indexClass), historyAccessOption);
	}

	/** Opens the project index of the given class in the store of the given name. */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, String storeName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openIndex(indexClass, storeName, historyAccessOption);
	}

	/** Opens the global index of the given class in the store named in its annotation. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(indexClass, getStoreName(indexClass), historyAccessOption);
	}

	/** Opens the global index of the given class (reading the head without branches). */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalIndex(indexClass, null);
	}

	/**
	 * Opens the index in the given store. Stores without schema entry (e.g. of indexes with dynamic
	 * names) use the options of the index's annotation. Branched stores opened without history
	 * access option are read at the head without branches.
	 */
	private <T extends IStorageIndex> T openIndex(Class<T> indexClass, String storeName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		IStore store = openIndexStore(storeName, getEntryOrDefault(storeName, indexClass), historyAccessOption);
		return indexCreator.createIndex(indexClass, store);
	}

	/** Returns the schema entry of the store, or the entry defined by the index's annotation. */
	private SchemaEntry getEntryOrDefault(String storeName, Class<? extends IStorageIndex> indexClass) {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			entry = new SchemaEntry(indexClass);
		}
		return entry;
	}

	/** Opens the store with all options of the entry applied. */
	private IStore openIndexStore(String storeName, SchemaEntry entry, HistoryAccessOption historyAccessOption)
			throws StorageException {
		IStore store = applyValueOptions(openStore(storeName), entry);
		if (historyAccessOption == null) {
			historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		}
		return schema.decorate(historyAccessOption.createStore(store, entry));
	}

	/** Returns the store name given in the {@link Index} annotation of the class. */
	private static String getStoreName(Class<?> indexClass) throws StorageException {
		Index index = indexClass.getAnnotation(Index.class);
		if (index == null) {
			throw new StorageException("Index class " + indexClass.getName() + " is not annotated with @Index");
		}
		return index.name();
	}

	/**
	 * Opens the branching layer of the branched store of the given name, giving access to the store
	 * at arbitrary branches and times.
	 */
	public IBranchingLayer openBranchingLayer(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		SchemaEntry entry = getEntryOrDefault(storeName, indexClass);
		if (!entry.usesOption(EStorageOption.BRANCHED)) {
			throw new StorageException("Store " + storeName + " is not branched");
		}
		IStore store = applyValueOptions(openStore(storeName), entry);
		return new IBranchingLayer() {

			/** {@inheritDoc} */
			@Override
			public IStore openStore(HistoryAccessOption historyAccessOption) {
				return new BranchCommitReadingStore(store, historyAccessOption);
			}

			/** {@inheritDoc} */
			@Override
			public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp)
					throws StorageException {
				return BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName, timestamp, store);
			}
		};
	}
}
