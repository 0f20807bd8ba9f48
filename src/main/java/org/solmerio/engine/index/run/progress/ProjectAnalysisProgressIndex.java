package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The scheduling state of a project.
 */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME)
public class ProjectAnalysisProgressIndex extends AnalysisProgressIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		super(store);
	}
}
