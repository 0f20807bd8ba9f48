package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link IStorageSystemProvider} that save all data in one
 * underlying {@link IStore}. Every (storage system, store)-tuple is assigned an
 * integer ID which is used as prefix for its data in the physical store.
 * 
 * Sub classes must call {@link #init(IStore)} with the store used by this
 * provider.
 */
public abstract class SingleStoreStorageSystemProviderBase
		implements IStorageSystemProvider, IStorageInfoCapability, IPeriodicMaintenanceCapability,
		ICompactionCapability {

	/**
	 * The length of the prefixes added to each physical entry, in bytes.
	 */
	protected static final int STORE_PREFIX_LENGTH = 4;

	/**
	 * Prefix of the meta data entries, which map (storage system, store)-tuples to
	 * their IDs and mark IDs for deletion.
	 * 
	 * <b>Key of each mapping entry</b>: this prefix, the storage system name, this
	 * prefix again and the store name. The value is the ID.
	 */
	protected static final byte[] META_DATA_STORE_PREFIX = ByteArrayUtils.intToByteArray(0);

	/** Entry prefix for entries storing information about the deletion of stores. */
	protected static final byte[] DELETION_ENTRY_PREFIX = ByteArrayUtils.concat(META_DATA_STORE_PREFIX,
			new byte[] { 0 });

	/** The next ID to be assigned. */
	private int nextId = 1;
	/** whether shutdown */
	private boolean shutdown = false;
	/** The store that is used for each storage system/store combination */
	private IStore singletonStore;

	/**
	 * This must be called by any extending classes. Sets the store used by this
	 * provider and computes the next ID from its meta data entries. Any code
	 * accessing the {@link #singletonStore} prior to calling this method will
	 * receive a {@link NullPointerException}.
	 */
	protected void init(IStore singletonStore) throws StorageException {
		// Initialisation may run only once, because a second store would replace the one whose
		// meta data the next ID was computed from.
		CCSMAssert.isTrue(this.singletonStore == null, "May not initialize twice!");
		this.singletonStore = singletonStore;
		// identify next ID to be used from the existing meta data entries
		singletonStore.scan(META_DATA_STORE_PREFIX, new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// Deletion entries also start with the meta data prefix and store the ID as their
				// value. So IDs still waiting for data removal count here too and are not handed
				// out again. nextId starts at 1 because ID 0 is the meta data prefix itself.
				nextId = Math.max(nextId, ByteArrayUtils.byteArrayToInt(value) + 1);
			}
		});
	}

	/** Default implementation. */
	public boolean isShutdown() {
		return shutdown;
	}

	/** Default implementation. */
	@Override
	public void close() {
		this.shutdown = true;
	}

	/** Default implementation. */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		throwIfShutdown();
		// A new lightweight view is created on every call. It holds only the name, and all state
		// stays in the single store.
		return new LogicalTableStorageSystem(storageSystemName);
	}

	private void throwIfShutdown() throws StorageException {
		if (isShutdown()) {
			throw new StorageException("Storage system is already shut down!");
		}
	}

	/**
	 * Looks up all meta data entries of this storage system and deletes all
	 * logical stores within this storage system.
	 */
	@Override
	public void removeStorageSystem(final String storageSystemName) throws StorageException {
		throwIfShutdown();
		final List<String> storeNames = new ArrayList<>();
		// An empty store name yields the meta data prefix, the system name and the separator, so
		// the scan matches every store of this system.
		final byte[] prefix = makeMetaDataStoreKey(storageSystemName, "");
		singletonStore.scan(prefix, new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// Removing the prefix leaves only the store name.
				storeNames.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length)));
			}
		});
		// Names are collected first and deleted only after the scan has completed, so no entries
		// are removed while the scan is still running.
		for (String storeName : storeNames) {
			deleteLogicalStore(storageSystemName, storeName);
		}
	}

	/**
	 * Delete logical store: Delete entry from meta table. Then, insert an entry
	 * for the deleted table into meta table. If the table does not exist, we
	 * return without modifying the store.
	 */
	private void deleteLogicalStore(String storageSystemName, String storeName) throws StorageException {
		// Unknown stores are left untouched, so removing a store twice has no further effect.
		OptionalInt id = getPartitionId(storageSystemName, storeName);
		if (!id.isPresent()) {
			return;
		}
		// first: remove the entry which maps to the logical table ...
		singletonStore.remove(makeMetaDataStoreKey(storageSystemName, storeName));
		// ... second: mark table for deletion
		singletonStore.put(makeIdDeletionKey(id.getAsInt()), ByteArrayUtils.intToByteArray(id.getAsInt()));
		// ... third: the data itself is deleted in performMaintenance
	}

	/**
	 * Return the ID the given storage system and store. If the tuple does not
	 * exist, {@link OptionalInt#empty()} is returned.
	 */
	private OptionalInt getPartitionId(String storageSystemName, String storeName) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalInt(singletonStore.get(makeMetaDataStoreKey(storageSystemName, storeName)));
	}

	/**
	 * See {@link #DELETION_ENTRY_PREFIX}
	 */
	private static byte[] makeIdDeletionKey(int id) {
		// With 4-byte ints the key is 4 + 1 + 4 = 9 bytes, for example the deletion prefix
		// followed by intToByteArray(7) for ID 7.
		return ByteArrayUtils.concat(DELETION_ENTRY_PREFIX, ByteArrayUtils.intToByteArray(id));
	}

	/**
	 * See {@link #META_DATA_STORE_PREFIX}
	 */
	private static byte[] makeMetaDataStoreKey(String storageSystemName, String storeName) {
		// The meta data prefix doubles as the separator between the two names. The split in
		// getStorageSystemAndStoreFromMetaDataKey cuts at the first separator after the leading
		// prefix. So a storage system name reads back correctly only if its bytes do not contain
		// the prefix.
		return ByteArrayUtils.concat(META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storageSystemName),
				META_DATA_STORE_PREFIX, StringUtils.stringToBytes(storeName));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(
			Class<T> capability) {
		if (capability == RemovalCostCapability.class) {
			return Optional.of(
					(T) new RemovalCostCapability(true, true));
		}
		// Only the three capabilities implemented by this class are served by the provider itself.
		if (capability != IStorageInfoCapability.class && capability != IPeriodicMaintenanceCapability.class
				&& capability != ICompactionCapability.class) {
			return Optional.empty();
		}
		return Optional.of((T) this);
	}

	/**
	 * Retrieve the index of physical tables and add information on whether they are
	 * flagged for deletion.
	 */
	@Override
	public String getStorageInfo() throws StorageException {
		throwIfShutdown();
		StringBuilder builder = new StringBuilder();
		builder.append(getStorageSystemName() + "\n===================\n\n");
		final Set<Integer> waitingForDeletion = new HashSet<>();
		singletonStore.scan(META_DATA_STORE_PREFIX, new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// Mapping entries and deletion entries both hold the ID as their value.
				int id = ByteArrayUtils.byteArrayToInt(value);
				if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
					waitingForDeletion.add(id);
				} else {
					Pair<String, String> storageSystemAndStoreName = getStorageSystemAndStoreFromMetaDataKey(key);
					builder.append(storageSystemAndStoreName.getFirst() + ":" + storageSystemAndStoreName.getSecond()
							+ " -> " + id + "\n");
				}
			}
		});
		// The IDs are sorted so the output order does not depend on hash order.
		builder.append("\n\nWaiting for deletion: " + CollectionUtils.sort(waitingForDeletion));
		return builder.toString();
	}

	/** Extract storage system and store from metadata key */
	protected static Pair<String, String> getStorageSystemAndStoreFromMetaDataKey(byte[] key) {
		// The search starts after the leading prefix so that it finds the separator rather than
		// the prefix.
		int index = ByteArrayUtils.indexOf(META_DATA_STORE_PREFIX, key, META_DATA_STORE_PREFIX.length);
		String storageSystem = StringUtils
				.bytesToString(Arrays.copyOfRange(key, META_DATA_STORE_PREFIX.length, index));
		String store = StringUtils.bytesToString(
				Arrays.copyOfRange(key, index + META_DATA_STORE_PREFIX.length, key.length));
		return Pair.createPair(storageSystem, store);
	}

	/**
	 * Return the storage system name used as heading in
	 * {@link #getStorageInfo()}.
	 */
	protected abstract String getStorageSystemName();

	/**
	 * Removes the data of all logical tables which are marked for deletion (see
	 * {@link #DELETION_ENTRY_PREFIX}) and then removes their deletion entries.
	 */
	@Override
	public void performMaintenance(ILogger logger) throws StorageException {
		throwIfShutdown();
		final Set<Integer> waitingForDeletion = new HashSet<>();
		singletonStore.scan(META_DATA_STORE_PREFIX, (key, value) -> {
			int id = ByteArrayUtils.byteArrayToInt(value);
			if (ByteArrayUtils.isPrefix(DELETION_ENTRY_PREFIX, key)) {
				// in case of a concurrent operation on waitingForDeletion
				synchronized (waitingForDeletion) {
					waitingForDeletion.add(id);
				}
			}
		});
		// first: delete all entries matching above IDs
		for (int id : waitingForDeletion) {
			// Data entries carry the 4-byte ID as their prefix, as set up in openStore. ID 0 is
			// never assigned, so this never reaches the meta data entries.
			singletonStore.removeByPrefix(ByteArrayUtils.intToByteArray(id));
			// second: remove "marked for deletion" flag
			singletonStore.remove(makeIdDeletionKey(id));
			logger.info("Deleted logical table " + id);
		}
	}

	/**
	 * Storage system whose stores are logical partitions of the
	 * {@link #singletonStore}.
	 */
	private class LogicalTableStorageSystem implements IStorageSystem {

		/** The associated partition name (i.e. the storage system name) */
		private final String storageSystemName;

		/** Private constructor. */
		private LogicalTableStorageSystem(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		@Override
		public IStore openStore(String storeName) throws StorageException {
			throwIfShutdown();
			int id = getOrCreateId(storeName);
			// The partition prefix must be the same 4-byte ID that performMaintenance removes by
			// prefix.
			return new DelegatingPartitionStore(singletonStore, ByteArrayUtils.intToByteArray(id), id + "-");
		}

		/**
		 * Return the ID of the given storage system and store.
		 * 
		 * If the tuple is not yet present, it is inserted.
		 */
		private int getOrCreateId(String storeName) throws StorageException {
			OptionalInt id = getPartitionId(storageSystemName, storeName);
			if (id.isPresent()) {
				return id.getAsInt();
			}
			// The fast path above reads without locking. Creating an ID is serialised on the
			// single store, and nextId is only incremented inside this block.
			synchronized (singletonStore) {
				// repeat, in case another thread inserted the ID
				// between first `get` and synchronized block
				id = getPartitionId(storageSystemName, storeName);
				if (id.isPresent()) {
					return id.getAsInt();
				}
				// If the put fails, this ID stays consumed and leaves a gap in the numbering. It
				// is not handed out again.
				int result = nextId++;
				singletonStore.put(makeMetaDataStoreKey(storageSystemName, storeName),
						ByteArrayUtils.intToByteArray(result));
				return result;
			}
		}

		/** See {@link SingleStoreStorageSystemProviderBase#deleteLogicalStore(String, String)}. */
		@Override
		public void removeStore(String storeName) throws StorageException {
			throwIfShutdown();
			deleteLogicalStore(storageSystemName, storeName);
		}

		/** Default implementation. */
		@Override
		public void close() {
		}
	}
}
