package com.melnevo.index.testimpact;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This class encapsulates the functionality for updating the {@link ImpactedTestsIndex} via an {@link KeyDelta} for test executions and
 * test-to-methods indexes.
 */
public class ImpactedTestsIndexUpdater {

	/**
	 * Every impact reason created by this updater carries this timestamp.
	 */
	private final long commitTimestamp;
	private final ImpactedTestsIndex impactedTestsIndex;

	/** ctor */
	ImpactedTestsIndexUpdater(long commitTimestamp, ImpactedTestsIndex impactedTestsIndex) {
		this.commitTimestamp = commitTimestamp;
		this.impactedTestsIndex = impactedTestsIndex;
	}

	/**
	 * Updates the {@link ImpactedTestsIndex} for a parent -> child commit update from
	 * <ul>
	 * 	<li>method info index updates with method body change and method location changes.</li>
	 * </ul>
	 */
	public void updateMethodInfos(TestsToMethodsMapIndex parentTestsToMethodsMapIndex,
								  KeyDelta methodInfoIndexDelta, TestsToMethodsMapIndex testsToMethodsMapIndex,
								  MethodLocationMapper methodLocationMapper) throws StorageException {
		// An empty delta means no method info changed. The stored impacted tests then stay
		// untouched and nothing is written.
		if (methodInfoIndexDelta.isEmpty()) {
			return;
		}

		// transform all existing impacted tests (methods that are not transformed will be in the removed-set)
		Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
		// This must run before new reasons are merged in, because the change reasons below already
		// use child-revision locations and would otherwise be mapped a second time.
		impactedTests.values().forEach(impactReason -> impactReason.transform(methodLocationMapper::mapParentToChildMethodLocation));

		// add tests that covered deleted methods
		List<PartitionAndTest> testsCoveringDeletion =
				getImpactedTests(parentTestsToMethodsMapIndex, methodLocationMapper.getMethodLocationsDeletedInChildRevision());
		// Deleted methods exist only in the parent revision, so their covering tests come from the
		// parent's tests-to-methods index.
		ImpactReason deletionReason = ImpactReason.codeDeletionAt(commitTimestamp);
		mergeImpactedTests(impactedTests, testsCoveringDeletion, deletionReason);

		// add tests that cover changed methods
		Set<String> changedMethods = methodLocationMapper.getMethodLocationsInChildRevisionWithChangedMethodBody();
		// Changed-body locations belong to the child revision, so the child's index is queried
		// here.
		List<PartitionAndTest> testsCoveringChange = getImpactedTests(testsToMethodsMapIndex, changedMethods);
		ImpactReason codeChangeReason = ImpactReason.codeChangeAt(commitTimestamp, changedMethods);
		mergeImpactedTests(impactedTests, testsCoveringChange, codeChangeReason);

		// The whole map is written back, including the existing entries transformed above.
		impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
	}

	private static List<PartitionAndTest> getImpactedTests(TestsToMethodsMapIndex testsToMethodsMapIndex, Set<String> methodInfos) throws
			StorageException {
		// Every partition of the index is searched, so a method covered in any partition marks its
		// tests.
		Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
		return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, methodInfos);
	}

	private static void mergeImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests,
										   List<PartitionAndTest> tests, ImpactReason impactReason) {
		for (PartitionAndTest test : tests) {
			// A test that is already impacted gets its old and new reasons merged rather than
			// replaced. A test not yet present gets the new reason as is.
			impactedTests.merge(test, impactReason, ImpactReason::merge);
		}
	}

	/**
	 * Updates the {@link ImpactedTestsIndex} for a parent -> child commit update from
	 * test executions (results).
	 */
	public void updateTestExecutions(TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta)
			throws StorageException {
		if (testExecutionIndexDelta.isEmpty()) {
			return;
		}

		// Tests whose executions were deleted drop out of the impacted set entirely.
		impactedTestsIndex.removeTestsByKey(testExecutionIndexDelta.getDeletedKeysAsStrings());
		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(testExecutionIndexDelta.getAddedOrChangedKeysAsStrings());
		List<TestExecutionWithPartition> addedOrChangedTests =
				testExecutionIndex.getTestsPartitionAndPaths(addedOrChangedTestKeys);
		ListMap<ETestExecutionResult, PartitionAndTest> testsByResult = groupByResult(addedOrChangedTests);

		// tests that have PASSED are removed and all other tests are marked with their result in the index
		impactedTestsIndex.removeTests(testsByResult.getCollectionOrEmpty(ETestExecutionResult.PASSED));
		// The map is read only after passed tests were removed. Reading it earlier would write
		// them back when the map is saved at the end.
		Map<PartitionAndTest, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
		// Only these four results mark a test. Any other result leaves that test's entry as it
		// was.
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.SKIPPED),
				ImpactReason.testResultOf(ETestExecutionResult.SKIPPED));
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.IGNORED),
				ImpactReason.testResultOf(ETestExecutionResult.IGNORED));
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.ERROR),
				ImpactReason.testResultOf(ETestExecutionResult.ERROR));
		mergeImpactedTests(impactedTests, testsByResult.getCollectionOrEmpty(ETestExecutionResult.FAILURE),
				ImpactReason.testResultOf(ETestExecutionResult.FAILURE));
		impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
	}

	private static ListMap<ETestExecutionResult, PartitionAndTest> groupByResult(List<TestExecutionWithPartition> tests) {
		ListMap<ETestExecutionResult, PartitionAndTest> result = new ListMap<>();
		for (TestExecutionWithPartition test : tests) {
			// Tests are keyed by partition and path, so the same path in two partitions counts as
			// two tests.
			result.add(test.getTestExecution().getResult(),
					new PartitionAndTest(test.getPartition(), test.getTestExecution().getUniformPath()));
		}
		return result;
	}
}
