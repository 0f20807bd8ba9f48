package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The storage system of a project that opens project indexes through a {@link CommitResolver}, so
 * accesses without branch read the project's default branch.
 */
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	/** Resolves the history access options. */
	private final CommitResolver commitResolver;

	/** Whether reads are cached by the backing storage system. */
	private final boolean readCaching;

	/** Constructor. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider,
			CommitResolver commitResolver, boolean readCaching) throws StorageException {
		super(storageSystem, cacheProvider);
		this.commitResolver = commitResolver;
		this.readCaching = readCaching;
	}

	/** Returns whether reads are cached by the backing storage system. */
	public boolean isReadCaching() {
		return readCaching;
	}

	/** Opens the project index with the resolved history access option. */
	@Override
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return super.openProjectIndex(indexClass, resolve(indexClass, historyAccessOption));
	}

	/** Opens the project index in the given store with the resolved history access option. */
	@Override
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, String storeName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return super.openProjectIndex(indexClass, storeName, resolve(indexClass, historyAccessOption));
	}

	/** Resolves the option, except for the commit descriptor index read by the resolver itself. */
	private HistoryAccessOption resolve(Class<?> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (indexClass == CommitDescriptorIndex.class) {
			return historyAccessOption;
		}
		return commitResolver.resolve(historyAccessOption, this);
	}
}
