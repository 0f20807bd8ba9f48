package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The log of critical service events (e.g. changes of the configuration) that concern no project. */
@Index(name = CriticalEventLogIndex.INDEX_NAME)
public class CriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "critical-event-log";

	/** Constructor. */
	public CriticalEventLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertCriticalEventLog(ShortCriticalEventLog shortEntry, DetailedServiceLog detailedEntry)
			throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
