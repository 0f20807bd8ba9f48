package com.melnevo.index.requirements_tracing.index;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.model.SpecItem;

/**
 * Stores the latest version of the spec items of a project by their ID, together with the time of their last import.
 */
@Index(name = SpecItemIndex.INDEX_NAME)
public class SpecItemIndex extends IssueIndexBase<SpecItem> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-items";

	/** The prefix of the branch that holds the commits of a requirements management connector. */
	private static final String CONNECTOR_BRANCH_PREFIX = "__requirements-management__";

	/** The key under which the time of the last import is stored. */
	private static final String LAST_CHANGE_TIMESTAMP_KEY = "###last-change-timestamp-key###";

	/** Constructor. */
	public SpecItemIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the branch that holds the commits of the requirements management connector. */
	public static String matchRequirementsManagementConnectorIdToBranchName(String connectorId) {
		return CONNECTOR_BRANCH_PREFIX + connectorId;
	}

	/** Stores the given spec items under their IDs, replacing stored items with the same ID. */
	public void storeSpecItems(List<SpecItem> specItems) throws StorageException {
		setIssues(specItems);
	}

	/** Returns the time of the last import in milliseconds, or empty if there was none. */
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_TIMESTAMP_KEY);
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Sets the time of the last import in milliseconds. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		store.putWithString(LAST_CHANGE_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
	}
}
