package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for a {@link IStorageSystemProvider} that uses a single {@link IStore} both for itself and for all backing
 * stores of the storage system.
 */
public abstract class SingleStoreStorageSystemProviderBase implements IStorageSystemProvider, IStorageInfoCapability,
		IPeriodicMaintenanceCapability {

	/** Prefix for keys of meta data store. */
	private static final byte[] META_DATA_STORE_PREFIX = ByteArrayUtils.intToByteArray(0);

	/** Prefix for entries of the meta data store keeping track of deletions of stores. */
	private static final byte[] DELETION_ENTRY_PREFIX = ByteArrayUtils.concat(META_DATA_STORE_PREFIX, new byte[] { 0 });

	/** The id for the next logical store. */
	private int nextId = 1;

	/** Is the provider shutdown? */
	private boolean shutdown = false;

	/** The store shared by all logical stores of this storage system. */
	private IStore singletonStore;

	/**
	 * Initializes the provider with the store this provider should store all its data in.
	 */
	protected void init(IStore singletonStore) throws StorageException {
		// The store is fixed for the provider's lifetime. A second init fails the assertion.
		CCSMAssert.isTrue(this.singletonStore == null, "May not initialize twice!");

		this.singletonStore = singletonStore;

		// Initialize id from store.
		singletonStore.scan(META_DATA_STORE_PREFIX,
				(key, value) -> nextId = Math.max(nextId, ByteArrayUtils.byteArrayToInt(value) + 1));
	}

	/** Should be checked before doing requests on the storage provide. */
	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public void close() {
		// Only sets the flag. The singleton store is not closed here, and later calls fail in
		// throwIfShutdown.
		shutdown = true;
	}

	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		throwIfShutdown();

		return new LogicalTableStorageSystem(storageSystemName);
	}

	/** Throws a {@link StorageException} if this storage system is already shut down. */
	private void throwIfShutdown() throws StorageException {
		if (isShutdown()) {
			throw new StorageException("Storage system is already shut down!");
		}
	}

	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		throwIfShutdown();

		List<String> storeNames = new ArrayList<>();
		// An empty store name makes this the common prefix of all name mappings of this storage
		// system.
		byte[] prefix = makeMetaDataStoreKey(storageSystemName, "");
		singletonStore.scan(prefix,
				(key, value) -> storeNames.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length))));
		// Names are collected first and deleted afterwards, so the store is not modified during
		// the scan.
		for (String storeName : storeNames) {
			deleteLogicalStore(storageSystemName, storeName);
		}
	}

	/** Deletes the store with the given storage system and name */
	private void deleteLogicalStore(String storageSystemName, String storeName) throws StorageException {
		OptionalInt id = getPartitionId(storageSystemName, storeName);
		if (!id.isPresent()) {
			return;
		}

		// The name mapping is removed first, so reopening the same name gets a fresh id and never
		// sees old data. The marker then queues the id's data for performMaintenance.
		singletonStore.remove(makeMetaDataStoreKey(storageSystemName, storeName));
		singletonStore.put(makeIdDeletionKey(id.getAsInt()), ByteArrayUtils.intToByteArray(id.getAsInt()));

		// the actual deletion of the data will be done by maintenance
	}

	/** Returns the partition id of the store with the given name and the given storage system. */
	private OptionalInt getPartitionId(String storageSystemName, String storeName) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalInt(singletonStore.get(makeMetaDataStoreKey(storageSystemName, storeName)));
	}

	/** Creates the key for deletion entries stored in the singleton store. */
	private static byte[] makeIdDeletionKey(int id) {
		return ByteArrayUtils.concat(DELETION_ENTRY_PREFIX, ByteArrayUtils.intToByteArray(id));
	}

	/** Creates key for mapping from store names to their partitions. */
	private static byte[] makeMetaDataStoreKey(String storageSystemName, String storeName) {
		// Layout: metadata prefix, system name, metadata prefix, store name. Ids start at 1, so no
		// data prefix of a logical store equals the metadata prefix of id 0.
		return ByteArrayUtils.concat(META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storageSystemName),
				META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storeName));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			return (Optional<T>) Optional.of(new RemovalCostCapability(true, true));
		}
		if (capability == IStorageInfoCapability.class || capability == IPeriodicMaintenanceCapability.class) {
			return (Optional<T>) Optional.of(this);
		}

		return Optional.empty();
	}

	@Override
	public String getStorageInfo() throws StorageException {
		throwIfShutdown();
		StringBuilder builder = new StringBuilder();
		builder.append(getStorageSystemName() + "\n===================\n\n");

		Set<Integer> waitingForDeletion = new HashSet<>();
		singletonStore.scan(META_DATA_STORE_PREFIX, (key, value) -> {
			// Position of the separator between the system name and the store name. It is only
			// used for name mappings.
			int index = ByteArrayUtils.indexOf(META_DATA_STORE_PREFIX, key, META_DATA_STORE_PREFIX.length);
			int id = ByteArrayUtils.byteArrayToInt(value);

			if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
				waitingForDeletion.add(id);
			} else {
				String storageSystem = StringUtils
						.bytesToString(Arrays.copyOfRange(key, META_DATA_STORE_PREFIX.length, index));
				String store = StringUtils
						.bytesToString(Arrays.copyOfRange(key, index + META_DATA_STORE_PREFIX.length, key.length));
				builder.append(storageSystem + ":" + store + " -> " + id + "\n");
			}
		});

		builder.append("\n\nWaiting for deletion: " + CollectionUtils.sort(waitingForDeletion));

		return builder.toString();
	}

	/** Returns a human-readable name for this storage provider implementation. */
	protected abstract String getStorageSystemName();

	@Override
	public void performMaintenance(ILogger logger) throws StorageException {
		throwIfShutdown();

		Set<Integer> waitingForDeletion = new HashSet<>();
		singletonStore.scan(META_DATA_STORE_PREFIX, (key, value) -> {
			int id = ByteArrayUtils.byteArrayToInt(value);
			if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
				waitingForDeletion.add(id);
			}
		});
		// Data is removed first and the marker last. If this fails midway, the marker remains and
		// the next run retries.
		for (int id : waitingForDeletion) {
			singletonStore.removeByPrefix(ByteArrayUtils.intToByteArray(id));
			singletonStore.remove(makeIdDeletionKey(id));
			logger.info("Deleted logical table " + id);
		}
	}

	/** {@link IStorageSystem} for {@link SingleStoreStorageSystemProviderBase}. */
	private class LogicalTableStorageSystem implements IStorageSystem {

		/** The name of this storage system. */
		private final String storageSystemName;

		/** Constructor */
		private LogicalTableStorageSystem(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		@Override
		public IStore openStore(String storeName) throws StorageException {
			throwIfShutdown();

			int id = getOrCreateId(storeName);

			return new DelegatingPartitionStore(singletonStore, ByteArrayUtils.intToByteArray(id), id + "-");
		}

		/** Returns the partition id of the logical store with the given name, creates a new one if none exists yet. */
		private int getOrCreateId(String storeName) throws StorageException {
			// This fast path runs without a lock. The check is repeated under the lock, so
			// concurrent callers for the same name get the same id, and nextId only changes while
			// synchronized.
			OptionalInt id = getPartitionId(storageSystemName, storeName);
			if (id.isPresent()) {
				return id.getAsInt();
			}

			synchronized (singletonStore) {
				id = getPartitionId(storageSystemName, storeName);
				if (id.isPresent()) {
					return id.getAsInt();
				}

				int result = nextId;
				nextId += 1;
				singletonStore.put(makeMetaDataStoreKey(storageSystemName, storeName), ByteArrayUtils.intToByteArray(result));
				return result;
			}
		}

		@Override
		public void removeStore(String storeName) throws StorageException {
			throwIfShutdown();

			deleteLogicalStore(storageSystemName, storeName);
		}

		@Override
		public void close() {
			// will not be closed as it is needed by multiple storage systems
		}
	}
}
