package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The log of JavaScript errors reported by browsers for pages of a project.
 */
@Index(name = ProjectJavaScriptErrorLogIndex.INDEX_NAME)
public class ProjectJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-javascript-error-log";

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertJavaScriptErrorLog(ShortJavaScriptErrorLog shortEntry, DetailedJavaScriptErrorLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
