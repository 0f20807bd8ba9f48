package com.melnevo.index.issues;

import java.util.Collection;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes that store work items (issues, specification items) of a project by their ID.
 *
 * @param <T>
 *            the type of the work items
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> extends SerializationBasedValueIndexBase<T> {

	/** Constructor. */
	protected IssueIndexBase(IStore store) {
		super(store);
	}

	/** Stores the given work items under their IDs, replacing stored items with the same ID. */
	public void setIssues(Collection<T> issues) throws StorageException {
		PairList<String, T> keysAndValues = new PairList<>();
		for (T issue : issues) {
			keysAndValues.add(issue.getId(), issue);
		}
		setValues(keysAndValues);
	}
}
