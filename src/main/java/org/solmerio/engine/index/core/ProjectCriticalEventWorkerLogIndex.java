package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of critical jobs (e.g. analyzing the project again) of a project.
 */
@Index(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME)
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores the entry of a critical job. */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortEntry) throws StorageException {
		insertEntry(shortEntry, null);
	}
}
