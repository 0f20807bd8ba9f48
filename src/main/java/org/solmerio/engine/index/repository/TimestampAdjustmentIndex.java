package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Stores the adjusted timestamp (milliseconds) of each adjusted commit, by revision. */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME)
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "timestamp-adjustments";

	/** Constructor. */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/** Stores the adjusted timestamp of the revision. */
	public void setAdjustedTimestamp(CommitTreeRevision revision, long adjustedTimestamp) throws StorageException {
		store.put(revision.toStorageKey(), ByteArrayUtils.longToByteArray(adjustedTimestamp));
	}
}
