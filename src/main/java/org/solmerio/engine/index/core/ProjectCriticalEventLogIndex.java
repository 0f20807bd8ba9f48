package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of critical service events (e.g. changes of the configuration) concerning a project.
 */
@Index(name = ProjectCriticalEventLogIndex.INDEX_NAME)
public class ProjectCriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-critical-event-log";

	/** Constructor. */
	public ProjectCriticalEventLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertCriticalEventLog(ShortCriticalEventLog shortEntry, DetailedServiceLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
