package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** Base class for project indexes whose store name is chosen at runtime. */
public abstract class ProjectIndexWithDynamicNameBase extends IndexBase implements IProjectIndexWithDynamicName {

	/** Constructor. */
	protected ProjectIndexWithDynamicNameBase(IStore store) {
		super(store);
	}
}
