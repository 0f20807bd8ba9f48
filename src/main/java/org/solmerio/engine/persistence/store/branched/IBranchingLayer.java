package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Access to a branched store at different branches and points in time. */
public interface IBranchingLayer {

	/** Opens a view of the store for the given access option. */
	IStore openStore(HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Returns the newest commit of the branch at or before the timestamp, or <code>null</code> if
	 * there is none.
	 */
	BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException;
}
