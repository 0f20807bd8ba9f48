package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link FindingChurnCount} of each commit, keyed by the commit's branch and timestamp.
 */
@Index(name = FindingChurnCountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class FindingChurnCountIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		super(store);
	}

	/** Stores the given entry for its commit. */
	public void setEntry(FindingChurnCount entry) throws StorageException {
		store.put(toKey(entry.getCommit()), SerializationUtils.serialize(entry));
	}

	/** Returns the entry of the given commit, or {@code null} if there is none. */
	public FindingChurnCount getEntry(CommitDescriptor commit) throws StorageException {
		return deserialize(store.get(toKey(commit)));
	}

	/** Returns the entries of the given commits in the same order, with {@code null} for commits without entry. */
	public List<FindingChurnCount> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(toKey(commit));
		}
		List<FindingChurnCount> result = new ArrayList<>(commits.size());
		for (byte[] value : store.get(keys)) {
			result.add(deserialize(value));
		}
		return result;
	}

	/** Returns the store key of the given commit. */
	private static byte[] toKey(CommitDescriptor commit) {
		return (commit.getBranchName() + "@" + commit.getTimestamp()).getBytes(StandardCharsets.UTF_8);
	}

	/** Deserializes a stored entry, {@code null} for a missing value. */
	private static FindingChurnCount deserialize(byte[] value) {
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserialize(value);
	}
}
