package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of the service calls concerning a project.
 */
@Index(name = ProjectServiceLogIndex.INDEX_NAME)
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-service-log";

	/** Constructor. */
	public ProjectServiceLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertServiceLog(ShortServiceLog shortEntry, DetailedServiceLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
