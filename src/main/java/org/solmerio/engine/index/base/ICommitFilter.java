package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Filters objects associated with commits (e.g. repository log entries).
 *
 * @param <T>
 *            the type of the objects
 */
public interface ICommitFilter<T extends CommitAssociatedObjectBase> {

	/** Returns the objects that pass the filter, in their order. */
	List<? extends T> filter(List<? extends T> objects) throws StorageException;
}
