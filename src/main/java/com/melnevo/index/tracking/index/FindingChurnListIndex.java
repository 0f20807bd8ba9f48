package com.melnevo.index.tracking.index;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.tracking.FindingChurnList;

/**
 * Stores the {@link FindingChurnList} of each commit, keyed by the commit's branch and timestamp.
 */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnListIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor. */
	public FindingChurnListIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given entry for its commit, after adding to it the findings of the entry stored for the commit before:
	 * the scheduler runs the findings tracker once for each findings delta of a commit (one for each analysis writing
	 * findings), each run giving the churn of its partitions, so the commit's churn (and the count the tracker takes
	 * from the entry afterwards) is the union of its runs.
	 */
	public void setEntry(FindingChurnList entry) throws StorageException {
		FindingChurnList stored = getEntry(entry.getCommit());
		if (stored != null) {
			entry.addAddedFindings(stored.getAddedFindings());
			entry.addRemovedFindings(stored.getRemovedFindings());
			entry.addFindingsInChangedCode(stored.getFindingsInChangedCode());
			entry.getFindingsAddedInBranch().addAll(stored.getFindingsAddedInBranch());
			entry.getFindingsRemovedInBranch().addAll(stored.getFindingsRemovedInBranch());
		}
		store.put(toKey(entry.getCommit()), SerializationUtils.serialize(entry));
	}

	/** Returns the entry of the given commit, or {@code null} if there is none. */
	public FindingChurnList getEntry(CommitDescriptor commit) throws StorageException {
		return deserialize(store.get(toKey(commit)));
	}

	/** Returns the entries of the given commits in the same order, with {@code null} for commits without entry. */
	public List<FindingChurnList> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(toKey(commit));
		}
		List<FindingChurnList> result = new ArrayList<>(commits.size());
		for (byte[] value : store.get(keys)) {
			result.add(deserialize(value));
		}
		return result;
	}

	/**
	 * Removes the entries of each given branch at or after the branch's timestamp, so that a commit analysed again
	 * after a rollback gets the churn of its new runs only.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> keysToRemove = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(null, null, (key, value) -> {
			String commit = new String(key, StandardCharsets.UTF_8);
			int separator = commit.lastIndexOf('@');
			Long rollbackTimestamp = timestampByBranch.get(commit.substring(0, separator));
			if (rollbackTimestamp != null && Long.parseLong(commit.substring(separator + 1)) >= rollbackTimestamp) {
				keysToRemove.add(key);
			}
		});
		store.remove(keysToRemove);
	}

	/** Returns the store key of the given commit. */
	private static byte[] toKey(CommitDescriptor commit) {
		return (commit.getBranchName() + "@" + commit.getTimestamp()).getBytes(StandardCharsets.UTF_8);
	}

	/** Deserializes a stored entry, {@code null} for a missing value. */
	private static FindingChurnList deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserialize(value);
	}
}
