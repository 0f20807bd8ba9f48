package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/** Base class for indexes, giving subclasses convenient access to their store. */
public abstract class IndexBase implements IStorageIndex {

	/** The store of this index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/** Runs the operation while holding the store's lock of the given name. */
	protected void runLocked(String lockName, ConvenientStore.IStoreOperation operation) throws StorageException {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			operation.perform();
		} finally {
			lock.unlock();
		}
	}
}
