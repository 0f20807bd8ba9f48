package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Index of the tests (partition and path) whose executions were added or changed by each commit. */
@Index(name = TestExecutionDeltaIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class TestExecutionDeltaIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-delta";

	/** Constructor. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/** Adds the tests to the tests affected by the commit. */
	public void insertOrMerge(CommitDescriptor commit, Collection<PartitionAndPath> affectedTests)
			throws StorageException {
		byte[] key = commit.toBranchTimestampKeyWithSeparator();
		Set<PartitionAndPath> tests = new HashSet<>(affectedTests);
		byte[] existing = store.get(key);
		if (existing != null) {
			TestExecutionDelta existingDelta = StorageUtils.deserialize(existing);
			tests.addAll(existingDelta.getAffectedTests());
		}
		store.put(key, StorageUtils.serialize(new TestExecutionDelta(tests)));
	}

	/** Returns the deltas of the commits in their order ({@code null} for commits without delta). */
	public List<TestExecutionDelta> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(commit.toBranchTimestampKeyWithSeparator());
		}
		return StorageUtils.deserializeValues(store.get(keys));
	}

	/** The tests affected by a commit. */
	public static class TestExecutionDelta implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The affected tests. */
		private final HashSet<PartitionAndPath> affectedTests;

		/** Creates the delta. */
		public TestExecutionDelta(Collection<PartitionAndPath> affectedTests) {
			this.affectedTests = new HashSet<>(affectedTests);
		}

		/** Returns the affected tests. */
		public Set<PartitionAndPath> getAffectedTests() {
			return affectedTests;
		}
	}
}
