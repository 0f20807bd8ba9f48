package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Storage system whose stores are partitions of one backing store: each store's keys are prefixed
 * with the id of the storage system and the store name.
 */
public abstract class PartitionedStorageSystem implements IStorageSystem {

	/** Id of this storage system within the backing store. */
	private final int storageSystemId;

	/** Constructor. */
	protected PartitionedStorageSystem(int storageSystemId) {
		this.storageSystemId = storageSystemId;
	}

	/** Returns the store holding the data of all stores. */
	protected abstract IStore getBackingStore();

	/** Returns the key prefix of the store. */
	private byte[] getPartitionPrefix(String storeName) {
		byte[] name = storeName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(Integer.BYTES + name.length + 1).putInt(storageSystemId).put(name).put((byte) 0)
				.array();
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) {
		return new DelegatingPartitionStore(getBackingStore(), getPartitionPrefix(storeName),
				storageSystemId + "-" + storeName + "-");
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		getBackingStore().removeByPrefix(getPartitionPrefix(storeName));
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// the backing store is owned by the creator of this storage system
	}

	/** Partitioned storage system over a given store. */
	public static class SingleStoreBasedStorageSystem extends PartitionedStorageSystem {

		/** The backing store. */
		private final IStore backingStore;

		/** Constructor. */
		public SingleStoreBasedStorageSystem(IStore backingStore, int storageSystemId) {
			super(storageSystemId);
			this.backingStore = backingStore;
		}

		/** {@inheritDoc} */
		@Override
		protected IStore getBackingStore() {
			return backingStore;
		}
	}
}
