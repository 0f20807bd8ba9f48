package com.melnevo.index.testimpact;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * For merge-commits, merge the test execution entries of its parents and write them as the merge-commit's test
 * execution. The merging procedure allows for the prioritization of test executions that have been executed as part
 * of a less fragmented test selection (partition) (i.e. if a test has been executed as part of a full test run it
 * would be seen as more valuable than a test executed on its own).
 */
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link TestExecutionIndex} that the merged test executions are written into. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	/**
	 * {@link TestExecutionDeltaIndex} used to collect affected tests.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	/**
	 * All {@link TestExecutionIndex}s for the revisions of parent commits. Expected is a list of at least two
	 * indices.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestExecutionIndex> parentTestExecutionIndices;

	/** Stores commit descriptors, which are used to identify commits that are unmerged */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Affected tests are gathered from all unmerged commits first, so each chunk below only
	 * touches tests known to have changed.
	 */
	@Override
	public void processMergeCommit() throws StorageException {
		// Iterate over all affected tests of unmerged commits. To prevent potential OOM errors,
		// we chunk the tests into blocks and store the merged test executions block wise onto the current merge commit
		Set<PartitionAndPath> affectedTests =
				collectAffectedTests(CCSMAssert.checkedCast(getSchedulingCommit(), ParentedCommitDescriptor.class),
						testExecutionDeltaIndex, commitDescriptorIndex);
		// Chunks of 500 bound how many executions are loaded and written at once.
		List<List<PartitionAndPath>> affectedTestsChunks =
				Lists.partition(new ArrayList<>(affectedTests), 500);
		for (List<PartitionAndPath> affectedTestsChunk : affectedTestsChunks) {
			mergeTestExecutions(getSchedulingCommit(), testExecutionIndex, parentTestExecutionIndices,
					affectedTestsChunk);
		}
		// Affected tests are recorded for the merge commit only after every chunk has been
		// written.
		testExecutionDeltaIndex.insertOrMerge(getSchedulingCommit(), affectedTests);
	}

	/**
	 * Write test executions for all tests in {@code affectedTests} that have been added or modified in any of the
	 * parent {@link TestExecutionIndex}s to the {@code schedulingCommit}.
	 */
	@VisibleForTesting
	/* package */ static void mergeTestExecutions(CommitDescriptor schedulingCommit,
			TestExecutionIndex targetTestExecutionIndex, List<TestExecutionIndex> parentTestExecutionIndices,
			List<PartitionAndPath> affectedTests) throws StorageException {
		// Fewer than two parent indices throws IllegalStateException.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than to parent indexes for merge commit.");

		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests =
				getTestExecutionsByPartitionAndPath(parentTestExecutionIndices, affectedTests);

		// Merge the test executions
		PairList<String,TestExecutionWithPartition> values = new PairList<>();
		// A test with no execution in any parent gets no key, so nothing is written for it.
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			List<TestExecutionWithPartition> testExecutionWithPartitions =
					allParentPathsAndTests.getCollection(partitionAndPath);
			// TestExecutionWithPartition.merge chooses among the parents' executions for the same
			// partition and path.
			TestExecutionWithPartition mergedExecution = TestExecutionWithPartition.merge(schedulingCommit,
					testExecutionWithPartitions);
			// Only the uniform path is used as the key; the partition travels inside the merged
			// execution.
			values.add(partitionAndPath.getUniformPath(), mergedExecution);
		}
		// Write merged values to the merge commit
		targetTestExecutionIndex.setTestExecutions(values);
	}

	/** Loads test executions for the given partition and test paths. */
	private static ListMap<PartitionAndPath, TestExecutionWithPartition> getTestExecutionsByPartitionAndPath(
			List<TestExecutionIndex> parentTestExecutionIndices, List<PartitionAndPath> affectedTests)
			throws StorageException {
		ListMap<PartitionAndPath, TestExecutionWithPartition> allParentPathsAndTests = new ListMap<>();
		for (TestExecutionIndex parentTestExecutionIndex : parentTestExecutionIndices) {
			List<TestExecutionWithPartition> testExecutions = parentTestExecutionIndex
					.getTestExecutionsForPartitionAndPaths(affectedTests);
			// Executions come back aligned by position with affectedTests; null marks a test the
			// parent has no execution for.
			CollectionUtils.forEach(affectedTests, testExecutions, (test, testExecution) -> {
				if (testExecution != null) {
					allParentPathsAndTests.add(test, testExecution);
				}
			});
		}

		return allParentPathsAndTests;
	}

	/** Collects all affected tests of the unmerged commits of the given {@code schedulingCommit}. */
	@VisibleForTesting
	/* package */ static Set<PartitionAndPath> collectAffectedTests(ParentedCommitDescriptor schedulingCommit,
			TestExecutionDeltaIndex testExecutionDeltaIndex, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<ParentedCommitDescriptor> unmergedCommits = TestDeltaCalculator.getUnmergedCommits(schedulingCommit,
				commitDescriptorIndex);

		LOGGER.info("Processing {} unmerged commits.", unmergedCommits.size());

		// The set removes duplicates when several unmerged commits affect the same test.
		Set<PartitionAndPath> affectedTests = new HashSet<>();
		List<List<ParentedCommitDescriptor>> commitChunks =
				Lists.partition(new ArrayList<>(unmergedCommits), 500);
		for (List<ParentedCommitDescriptor> commitChunk : commitChunks) {
			List<TestExecutionDeltaIndex.TestExecutionDelta> testExecutionDeltas = testExecutionDeltaIndex
					.getEntries(commitChunk);
			for (TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta : testExecutionDeltas) {
				// Commits without a delta entry are skipped.
				if (testExecutionDelta == null) {
					continue;
				}
				affectedTests.addAll(testExecutionDelta.getAffectedTests());
			}
		}

		LOGGER.info("{} tests need to be merged.", affectedTests.size());
		return affectedTests;
	}
}
