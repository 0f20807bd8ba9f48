package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Performance data of the jobs of a project.
 */
@Index(name = ProjectPerformanceIndex.INDEX_NAME)
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "performance";

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		super(store);
	}
}
