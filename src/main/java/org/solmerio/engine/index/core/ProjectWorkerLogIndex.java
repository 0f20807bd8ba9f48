package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of the jobs of a project.
 */
@Index(name = ProjectWorkerLogIndex.INDEX_NAME)
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertWorkerLog(ShortWorkerLog shortEntry, DetailedWorkerLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
