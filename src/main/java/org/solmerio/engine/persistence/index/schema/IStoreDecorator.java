package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStore;

/** Wraps the stores of indexes, e.g. to record the changes made to them. */
@FunctionalInterface
public interface IStoreDecorator {

	/** Returns the decorated store. */
	IStore decorate(IStore store);
}
