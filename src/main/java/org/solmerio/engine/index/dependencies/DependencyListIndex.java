package org.solmerio.engine.index.dependencies;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the file dependencies: for each file (uniform path) the sorted list of the files it depends on (or, used
 * as inverse index, the files depending on it).
 */
public class DependencyListIndex extends DependencyIndexBase {

	/** Constructor. */
	public DependencyListIndex(IStore store) {
		super(store);
	}
}
