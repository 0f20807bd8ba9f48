package org.solmerio.engine.persistence.store;

/** Wraps an {@link IStorageSystemProvider}, e.g. to monitor or profile its stores. */
public interface IStorageSystemProviderDecorator {

	/** Returns the decorated provider. */
	IStorageSystemProvider decorate(IStorageSystemProvider provider);
}
