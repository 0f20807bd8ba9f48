package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of the indexes that record which files write a variable, so that dependency extractors can add
 * dependencies from the files reading a variable to the files writing it.
 */
public abstract class VariableWriteDependencyIndex extends IndexBase implements IProjectIndex {

	/** Constructor. */
	protected VariableWriteDependencyIndex(IStore store) {
		super(store);
	}
}
