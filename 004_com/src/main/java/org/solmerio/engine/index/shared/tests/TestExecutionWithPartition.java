package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** An association between a TestExecution and a partition */
@ExportToJavaScript
public class TestExecutionWithPartition implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The {@link TestExecution} found. */
	private final TestExecution testExecution;

	/** The partition it was found in. */
	private final String partition;

	/** The timestamp. */
	private final long timestamp;

	/** The timestamp of the {@link TestExecution} found in the run before this one */
	private final long predecessorTimestamp;
	
	/** The formatted date shown in view */
	private final String formattedDate = null;
	
	/**
	 * The commits at which the test executions preceding this one can be looked up (the parent commits for an
	 * artificial merge test execution). Null or empty if they are not known.
	 */
	private List<CommitDescriptor> predecessorCommits;

	/**
	 * Whether this execution was not uploaded but created by merging the executions of the parents of a merge
	 * commit (see {@link #merge(CommitDescriptor, List)}).
	 */
	private boolean artificialMergeTestExecution = false;

	/**
	 * Stores all values as given. formattedDate is always null. predecessorTimestamp belongs to
	 * the run before the one at timestamp.
	 */
	public TestExecutionWithPartition(TestExecution testExecution,
			String partition, long timestamp, long predecessorTimestamp) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.timestamp = timestamp;
		this.predecessorTimestamp = predecessorTimestamp;
	}

	/**
	 * Merges the test executions that the parents of the given merge commit hold for the same partition and path into
	 * the artificial execution of the merge commit. The most recent of the given executions (the first one on equal
	 * timestamps) is taken over with its result, timestamps and partition; the predecessor commits of the result are
	 * the parent commits of the merge commit, so the history of the test can be followed into every parent.
	 */
	public static TestExecutionWithPartition merge(CommitDescriptor mergeCommit,
			List<TestExecutionWithPartition> parentExecutions) {
		CCSMAssert.isFalse(parentExecutions.isEmpty(), "Expecting at least one test execution to merge.");
		TestExecutionWithPartition latest = parentExecutions.get(0);
		for (TestExecutionWithPartition parentExecution : parentExecutions) {
			if (parentExecution.getTimestamp() > latest.getTimestamp()) {
				latest = parentExecution;
			}
		}

		TestExecutionWithPartition merged = new TestExecutionWithPartition(latest.getTestExecution(),
				latest.getPartition(), latest.getTimestamp(), latest.getPredecessorTimestamp());
		merged.artificialMergeTestExecution = true;
		merged.predecessorCommits = new ArrayList<>();
		if (mergeCommit instanceof ParentedCommitDescriptor) {
			merged.predecessorCommits.addAll(((ParentedCommitDescriptor) mergeCommit).getParentCommits());
		}
		return merged;
	}

	/**
	 * Getter for testExecution
	 * @return TestExecution
	 */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/**
	 * Getter for partition
	 * @return partition
	 */
	public String getPartition() {
		return partition;
	}
	
	/**
	 * Getter for timestamp
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Getter for predecessorTimestamp
	 * @return predecessorTimestamp
	 */
	public long getPredecessorTimestamp() {
		return predecessorTimestamp;
	}

	/**
	 * Returns the commits at which the test executions preceding this one can be looked up. Empty if they are not
	 * known.
	 */
	public List<CommitDescriptor> getPredecessorCommits() {
		if (predecessorCommits == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(predecessorCommits);
	}

	/**
	 * Returns whether this execution was created by merging the executions of the parents of a merge commit instead
	 * of being uploaded.
	 */
	public boolean isArtificialMergeTestExecution() {
		return artificialMergeTestExecution;
	}

	/** Returns the partition and the uniform path of the test, which together form the key of this execution. */
	public PartitionAndPath getPartitionAndPath() {
		return new PartitionAndPath(partition, testExecution.getUniformPath());
	}
	
}
