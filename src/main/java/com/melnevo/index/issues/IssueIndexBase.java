package com.melnevo.index.issues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes that store work items (issues, specification items) of a project by their ID.
 *
 * @param <T>
 *            the type of the work items
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> extends SerializationBasedValueIndexBase<T> {

	/** The prefix of the key under which the time of the latest change of a connector is stored. */
	private static final String LAST_CHANGE_KEY_PREFIX = "###last-change###";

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

	/** Returns the work item with the given ID, or null if there is none. */
	public T getIssue(String id) throws StorageException {
		return getValue(id);
	}

	/** Removes the work items with the given IDs. */
	public void removeIssues(Collection<String> ids) throws StorageException {
		removeValues(ids);
	}

	/** Returns those of the given IDs whose work items (by their external ID) are stored. */
	public List<MelnevoIssueId> getContainedKeys(List<MelnevoIssueId> ids) throws StorageException {
		List<T> issues = getValues(CollectionUtils.map(ids, MelnevoIssueId::getExternalId));
		List<MelnevoIssueId> contained = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			if (issues.get(i) != null) {
				contained.add(ids.get(i));
			}
		}
		return contained;
	}

	/** Stores the time (in milliseconds) of the latest change imported from the connector. */
	public void setLastChange(String connectorId, long timestamp) throws StorageException {
		store.putWithString(LAST_CHANGE_KEY_PREFIX + connectorId, ByteArrayUtils.longToByteArray(timestamp));
	}
}
