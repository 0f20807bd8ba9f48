package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index in which the SVN repository connector caches the log of the
 * SVN repository, so that the log need not be fetched from the server again.
 */
@Index(name = SvnLogCacheIndex.INDEX_NAME)
public class SvnLogCacheIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "svn-log-cache";

	/** Constructor. */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}
}
