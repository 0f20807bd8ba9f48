package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of the jobs not belonging to a project (maintenance jobs).
 */
@Index(name = WorkerLogIndex.INDEX_NAME)
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "worker-log";

	/** Constructor. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertWorkerLog(ShortWorkerLog shortEntry, DetailedWorkerLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
