package org.solmerio.engine.index.issue;

import java.util.Collection;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The history of the issues (or other items) of an issue tracker, as written by its synchronizer. */
public interface IIssueHistoryIndex<T> {

	/** Stores the given issues, each as version at its timestamp. */
	void store(PairList<Long, T> timestampedIssues) throws StorageException;

	/** Marks the issues with the given ids (their string values) as removed at the given timestamp. */
	void remove(Collection<?> ids, long timestamp) throws StorageException;

	/** Returns the describer of the queryable fields of the issues. */
	KeyedObjectDescriber<T> getDescriber();
}
