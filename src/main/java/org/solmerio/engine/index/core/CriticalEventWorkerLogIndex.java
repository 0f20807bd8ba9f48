package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of critical jobs (e.g. deleting projects) not belonging to a project.
 */
@Index(name = CriticalEventWorkerLogIndex.INDEX_NAME)
public class CriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "critical-event-worker-log";

	/** Constructor. */
	public CriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entry of a critical job. */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortEntry) throws StorageException {
		insertEntry(shortEntry, null);
	}
}
