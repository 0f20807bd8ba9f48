package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The log of the service calls that concern no project. */
@Index(name = ServiceLogIndex.INDEX_NAME)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "service-log";

	/** Constructor. */
	public ServiceLogIndex(IStore store) {
		super(store);
	}

	/** Stores a short entry and, if not null, its detailed entry. */
	public void insertServiceLog(ShortServiceLog shortEntry, DetailedServiceLog detailedEntry) throws StorageException {
		insertEntry(shortEntry, detailedEntry);
	}
}
