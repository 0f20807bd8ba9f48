package org.solmerio.engine.persistence.store.capability;

/**
 * Capability telling how expensive removing data is for a storage, so callers can decide whether
 * to remove a whole store or storage system instead of single entries.
 */
public class RemovalCostCapability implements IStorageSystemCapability {

	/** Whether removing a store is cheap. */
	private final boolean storeRemovalCheap;

	/** Whether removing a storage system is cheap. */
	private final boolean storageSystemRemovalCheap;

	/** Constructor. */
	public RemovalCostCapability(boolean storeRemovalCheap, boolean storageSystemRemovalCheap) {
		this.storeRemovalCheap = storeRemovalCheap;
		this.storageSystemRemovalCheap = storageSystemRemovalCheap;
	}

	/** Returns whether removing a store is cheap. */
	public boolean isStoreRemovalCheap() {
		return storeRemovalCheap;
	}

	/** Returns whether removing a storage system is cheap. */
	public boolean isStorageSystemRemovalCheap() {
		return storageSystemRemovalCheap;
	}
}
