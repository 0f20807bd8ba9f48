package org.solmerio.engine.index.migration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system as it was before the given version: data written to stores that have a batch
 * migrator for the version is collected in temporary stores and migrated into the wrapped (newer)
 * storage system by {@link #batchMigrate()}. Other stores are passed through.
 */
public class MigratingStorageSystem implements IStorageSystem {

	/** The version migrated to. */
	private final EStorageSystemVersion targetVersion;

	/** The wrapped storage system. */
	private final IStorageSystem delegate;

	/** The index schema of the migrated storage system. */
	private final IndexSchema schema;

	/** Creates temporary stores. */
	private final IFactory<IStore, StorageException> tempStoreCreator;

	/** The migrators for single stores, by store name. */
	private final Map<String, IStorageMigrator> storeMigrators;

	/** The migrator for all other stores, or null. */
	private final IStorageMigrator generalMigrator;

	/** The temporary stores holding the data to migrate, by store name. */
	private final Map<String, IStore> pendingStores = new LinkedHashMap<>();

	/** Constructor. */
	public MigratingStorageSystem(EStorageSystemVersion targetVersion, IStorageSystem delegate, IndexSchema schema,
			IFactory<IStore, StorageException> tempStoreCreator, Map<String, IStorageMigrator> storeMigrators,
			IStorageMigrator generalMigrator) {
		this.targetVersion = targetVersion;
		this.delegate = delegate;
		this.schema = schema;
		this.tempStoreCreator = tempStoreCreator;
		this.storeMigrators = storeMigrators;
		this.generalMigrator = generalMigrator;
	}

	/** Returns the migrator for the store, or null. */
	private IStorageMigrator getMigrator(String storeName) {
		IStorageMigrator migrator = storeMigrators.get(storeName);
		if (migrator == null && schema.getEntry(storeName) != null) {
			migrator = generalMigrator;
		}
		return migrator;
	}

	/**
	 * Opens the store: a temporary store collecting the data if the store has a batch migrator,
	 * otherwise the store of the wrapped system.
	 */
	@Override
	public synchronized IStore openStore(String storeName) throws StorageException {
		if (!(getMigrator(storeName) instanceof IBatchStorageMigrator)) {
			return delegate.openStore(storeName);
		}
		IStore pendingStore = pendingStores.get(storeName);
		if (pendingStore == null) {
			pendingStore = tempStoreCreator.create();
			pendingStores.put(storeName, pendingStore);
		}
		return pendingStore;
	}

	/** Migrates the collected data of all stores into the wrapped storage system. */
	public synchronized void batchMigrate() throws StorageException {
		for (Map.Entry<String, IStore> entry : pendingStores.entrySet()) {
			IBatchStorageMigrator migrator = (IBatchStorageMigrator) getMigrator(entry.getKey());
			if (migrator.getVersion() != targetVersion) {
				throw new StorageException("Migrator " + migrator.getClass().getName() + " migrates to "
						+ migrator.getVersion() + ", not to " + targetVersion);
			}
			migrator.migrate(entry.getValue(), delegate.openStore(entry.getKey()), tempStoreCreator);
		}
		pendingStores.clear();
	}

	/** Removes the store (and its collected data). */
	@Override
	public synchronized void removeStore(String storeName) throws StorageException {
		pendingStores.remove(storeName);
		delegate.removeStore(storeName);
	}

	/** Closes the wrapped storage system. */
	@Override
	public void close() {
		delegate.close();
	}
}
