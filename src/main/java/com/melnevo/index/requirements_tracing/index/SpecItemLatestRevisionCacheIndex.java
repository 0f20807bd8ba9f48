package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Caches, per spec item id, the update time (ms) of the latest revision of the spec item stored in the
 * {@link SpecItemHistoryIndex}, so a revision is not stored twice.
 */
@Index(name = SpecItemLatestRevisionCacheIndex.INDEX_NAME)
public class SpecItemLatestRevisionCacheIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-latest-revision-cache";

	/** Constructor. */
	public SpecItemLatestRevisionCacheIndex(IStore store) {
		super(store);
	}
}
