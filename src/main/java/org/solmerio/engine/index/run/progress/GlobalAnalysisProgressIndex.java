package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The scheduling state of the maintenance jobs (which belong to no project).
 */
@Index(name = GlobalAnalysisProgressIndex.INDEX_NAME)
public class GlobalAnalysisProgressIndex extends AnalysisProgressIndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-analysis-progress";

	/** Constructor. */
	public GlobalAnalysisProgressIndex(IStore store) {
		super(store);
	}
}
