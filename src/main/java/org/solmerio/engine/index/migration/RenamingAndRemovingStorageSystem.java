package org.solmerio.engine.index.migration;

import java.util.Map;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * A storage system as it was before a version in which stores were renamed or removed: stores are
 * opened under their old names in the wrapped (newer) storage system, and the data written to
 * removed stores is dropped.
 */
public class RenamingAndRemovingStorageSystem implements IStorageSystem {

	/** The new names of renamed stores, by old name. */
	private final Map<String, String> storeRenames;

	/** Matches the names of removed stores. */
	private final PatternList storeDeletionPatterns;

	/** The wrapped storage system. */
	private final IStorageSystem delegate;

	/** Constructor. */
	public RenamingAndRemovingStorageSystem(Map<String, String> storeRenames, PatternList storeDeletionPatterns,
			IStorageSystem delegate) {
		this.storeRenames = storeRenames;
		this.storeDeletionPatterns = storeDeletionPatterns;
		this.delegate = delegate;
	}

	/** Opens the store under its new name; removed stores are temporary stores that are dropped. */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		if (storeDeletionPatterns.matchesAny(storeName)) {
			return new InMemoryStore();
		}
		return delegate.openStore(storeRenames.getOrDefault(storeName, storeName));
	}

	/** Removes the store under its new name. */
	@Override
	public void removeStore(String storeName) throws StorageException {
		if (!storeDeletionPatterns.matchesAny(storeName)) {
			delegate.removeStore(storeRenames.getOrDefault(storeName, storeName));
		}
	}

	/** Closes the wrapped storage system. */
	@Override
	public void close() {
		delegate.close();
	}
}
