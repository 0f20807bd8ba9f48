package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Read access to the short and detailed entries of a worker log (the global one
 * or that of a project), opened on the store of that log by the log service
 * utilities.
 */
public class DetailedWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog> {

	/** Constructor. */
	public DetailedWorkerLogIndex(IStore store) {
		super(store);
	}
}
