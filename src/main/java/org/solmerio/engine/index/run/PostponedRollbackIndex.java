package org.solmerio.engine.index.run;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Remembers the reasons of rollbacks of a project that were requested but postponed, so the same
 * reason is not reported again while the rollback is pending.
 */
@Index(name = PostponedRollbackIndex.INDEX_NAME)
public class PostponedRollbackIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "postponed-rollbacks";

	/** Constructor. */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Records a postponed rollback with the given reason and the time it was requested. */
	public void addEntry(String reason, long timestamp) throws StorageException {
		store.putWithString(reason, StringUtils.stringToBytes(Long.toString(timestamp)));
	}

	/** Returns whether a postponed rollback with the same reason has been recorded. */
	public boolean hasEntryWithSameReason(String reason) throws StorageException {
		return store.getWithString(reason) != null;
	}

	/** Removes all recorded rollbacks (e.g. once the rollback was performed). */
	public void clear() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}
}
