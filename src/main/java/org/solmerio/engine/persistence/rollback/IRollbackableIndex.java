package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index that keeps data per branch and time and can drop all data written after given points in
 * time, e.g. when the history of a repository was rewritten.
 */
public interface IRollbackableIndex extends IStorageIndex {

	/**
	 * Removes the data of each branch in the map that was written at or after the branch's
	 * timestamp. The id identifies the rollback (e.g. for logging).
	 */
	void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException;
}
