package com.melnevo.index.testimpact;

import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.ERROR;
import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.FAILURE;
import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.IGNORED;
import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.INCONCLUSIVE;
import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.PASSED;
import static org.solmerio.engine.index.shared.tests.ETestExecutionResult.SKIPPED;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Keeps the impacted-tests index in step with changes to method infos, test executions and
 * execution units.
 */
public record ImpactedTestsIndexUpdater(ImpactedTestsIndex impactedTestsIndex) {

	/**
	 * Updates impacted tests because entries in the {@link MethodInfoIndex} have changed.
	 * 
	 * @param parentTestsToMethodsMapIndex the test coverage of the parent revision
	 * @param methodInfoIndexDelta the changes in the {@link MethodInfoIndex}
	 * @param testsToMethodsMapIndex the {@link TestsToMethodsMapIndex} of the corresponding revision
	 * @param methodIdUpdateMaps information about how method ids have changed in the {@link MethodInfoIndex}
	 */
	public void updateMethodInfos(TestsToMethodsMapIndex parentTestsToMethodsMapIndex,
			KeyDelta methodInfoIndexDelta, TestsToMethodsMapIndex testsToMethodsMapIndex,
			MethodIdMapper methodIdUpdateMaps, long commitTimestamp) throws StorageException {

		// Callers must only invoke this for a non-empty delta. An empty one throws
		// IllegalArgumentException.
		Preconditions.checkArgument(!methodInfoIndexDelta.isEmpty());
		Map<PartitionAndPath, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();

		// Since some method IDs have changed, we first transform all existing
		// ImpactReasons accordingly.
		for (ImpactReason impactReason : impactedTests.values()) {
			// Stored reasons still hold method ids of the first parent (index 0). They are
			// translated before any new reason is merged, so that all reasons use child-revision
			// ids.
			impactReason
					.transform(methodId -> methodIdUpdateMaps.translateToNewMethodId(0, methodId));
		}

		// Get all tests which used to cover methods which have been deleted
		PartitionedTestSet testsCoveringDeletion = getImpactedTestsFromIds(parentTestsToMethodsMapIndex,
				methodIdUpdateMaps.getDeletedMethodIds(0));
		// Deleted methods have no id in the child, so their covering tests come from the parent's
		// coverage. All these tests share one deletion reason stamped with the commit time.
		ImpactReason deletionReason = ImpactReason.codeDeletionAt(commitTimestamp);
		mergeImpactedTests(impactedTests, testsCoveringDeletion, deletionReason);

		// Get all tests which are impacted because some of their covered
		// methods' source code has changed.
		SetMap<PartitionAndPath, MethodId> testToChangedMethods = getImpactedTestsForCodeChanges(
				testsToMethodsMapIndex, methodIdUpdateMaps);
		// A test that already has a reason gets the new one combined with it via
		// ImpactReason::merge, not replaced.
		mergeImpactedTests(impactedTests, testToChangedMethods, commitTimestamp);

		// The whole map is written back, because the id translation above changed every existing
		// reason in place.
		impactedTestsIndex.insertOrReplaceImpactedTests(impactedTests);
	}

	/**
	 * Find the ImpactReason for all changed methods and transform the result in
	 * order to add them to the database directly.
	 */
	private static SetMap<PartitionAndPath, MethodId> getImpactedTestsForCodeChanges(
			TestsToMethodsMapIndex testsToMethodsMapIndex, MethodIdMapper methodIdUpdateMaps)
			throws StorageException {
		// These ids belong to the child revision, so they are resolved against the current
		// coverage index rather than the parent's.
		Set<MethodId> changedMethodIds = methodIdUpdateMaps.getMethodIdsInChildRevisionWithChangedMethodBody();
		Map<MethodId, PartitionedTestSet> testsCoveringChange = testsToMethodsMapIndex
				.getTestsCoveringMethods(changedMethodIds);

		// Merge ImpactReasons because there may be multiple changed methods per test
		SetMap<PartitionAndPath, MethodId> testToChangedMethods = new SetMap<>();
		// Inverts method -> tests into test -> methods. A test covering changed m1 and m2 then
		// gets one reason listing {m1, m2} instead of two separate reasons.
		testsCoveringChange.forEach((methodId, tests) -> {
			for (PartitionAndPath currentTest : tests) {
				testToChangedMethods.add(currentTest, methodId);
			}
		});

		return testToChangedMethods;
	}

	/**
	 * Returns the set of tests covering the given methods.
	 */
	private static PartitionedTestSet getImpactedTestsFromIds(
			TestsToMethodsMapIndex testsToMethodsMapIndex, Set<MethodId> methodIds)
			throws StorageException {
		// Every partition is queried, so a deletion impacts covering tests from all partitions.
		Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
		return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, methodIds);
	}

	/**
	 * Merge the existing impacted tests with newly identified impacted tests
	 * from a provided {@link SetMap}.
	 */
	private static void mergeImpactedTests(Map<PartitionAndPath, ImpactReason> impactedTests,
			SetMap<PartitionAndPath, MethodId> testsToChangedMethods, long commitTimestamp) {
		for (PartitionAndPath currentTest : testsToChangedMethods.getKeys()) {
			ImpactReason currentTestImpactReason = ImpactReason.codeChangeAt(commitTimestamp, testsToChangedMethods.getCollection(currentTest));
			// Map.merge inserts the new reason for an unseen test and otherwise combines it with
			// the stored one.
			impactedTests.merge(currentTest, currentTestImpactReason, ImpactReason::merge);
		}
	}

	/**
	 * Merge the existing impacted tests with the newly identified impacted
	 * tests.
	 */
	private static void mergeImpactedTests(Map<PartitionAndPath, ImpactReason> impactedTests,
			Iterable<? extends PartitionAndPath> tests, ImpactReason impactReason) {
		for (PartitionAndPath test : tests) {
			impactedTests.merge(test, impactReason, ImpactReason::merge);
		}
	}

	/**
	 * Updates impacted tests because of new execution unit or test execution
	 * entries in the corresponding indexes.
	 */
	public void updateTestAndExecutionUnits(
			TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta,
			ExecutionUnitIndex executionUnitIndex, KeyDelta executionUnitKeyDelta)
			throws StorageException {

		// Test executions and execution units are grouped into one result-keyed map so both are
		// treated identically below.
		SetMap<ETestExecutionResult, PartitionAndPath> coverageUnitsByResult = new SetMap<>();
		coverageUnitsByResult.addAll(getTestsByResult(testExecutionIndex, testExecutionIndexDelta));
		coverageUnitsByResult.addAll(getExecutionUnitsByResult(executionUnitIndex, executionUnitKeyDelta));

		// The index is read and rewritten only when something was added or changed. Deleted keys
		// are still processed after this block.
		if (!coverageUnitsByResult.isEmpty()) {
			// passed test executions don't impact tests
			this.impactedTestsIndex.removeCoverageUnits(coverageUnitsByResult.getCollectionOrEmpty(PASSED));

			// PASSED units are removed before the full map is read. This keeps the rewrite below
			// from putting them back.
			Map<PartitionAndPath, ImpactReason> impactedCoverageUnits = this.impactedTestsIndex
					.getAllImpactedTests();
			mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(INCONCLUSIVE),
					ImpactReason.testResultOf(INCONCLUSIVE));
			mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(SKIPPED),
					ImpactReason.testResultOf(SKIPPED));
			mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(IGNORED),
					ImpactReason.testResultOf(IGNORED));
			mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ERROR),
					ImpactReason.testResultOf(ERROR));
			mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(FAILURE),
					ImpactReason.testResultOf(FAILURE));
			this.impactedTestsIndex.insertOrReplaceImpactedTests(impactedCoverageUnits);
		}

		// Remove all deleted coverage units if executions were not modified but deleted now
		this.impactedTestsIndex.removeCoverageUnitsByKey(testExecutionIndexDelta.getDeletedKeysAsStrings());
		this.impactedTestsIndex.removeCoverageUnitsByKey(executionUnitKeyDelta.getDeletedKeysAsStrings());
	}

	/**
	 * Covers only added or changed executions; deleted keys are handled by the caller separately.
	 */
	private static SetMap<ETestExecutionResult, PartitionAndPath> getTestsByResult(
			TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta) throws StorageException {
		// get all corresponding tests
		List<PartitionAndPath> addedOrChangedTestKeys = PartitionIndexBase
				.getPartitionAndPaths(testExecutionIndexDelta.getAddedOrChangedKeysAsStrings());
		List<TestExecutionWithPartition> addedOrChangedTests = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);
		SetMap<ETestExecutionResult, PartitionAndPath> result = new SetMap<>();
		for (TestExecutionWithPartition test : addedOrChangedTests) {
			result.add(test.getTestExecution().getResult(), test.getPartitionAndPath());
		}
		return result;
	}

	private static SetMap<ETestExecutionResult, PartitionAndPath> getExecutionUnitsByResult(
			ExecutionUnitIndex executionUnitIndex, KeyDelta executionUnitKeyDelta) throws StorageException {
		// get all corresponding execution units
		List<PartitionAndPath> addedOrChangedExecutionUnitKeys = PartitionIndexBase
				.getPartitionAndPaths(executionUnitKeyDelta.getAddedOrChangedKeysAsStrings());
		List<ExecutionUnit> addedOrChangedExecutionUnits = executionUnitIndex
				.getExecutionUnits(addedOrChangedExecutionUnitKeys);
		SetMap<ETestExecutionResult, PartitionAndPath> result = new SetMap<>();
		// Pairs keys and units by position. getExecutionUnits must therefore return one unit per
		// key, in the same order.
		CollectionUtils.forEach(addedOrChangedExecutionUnitKeys, addedOrChangedExecutionUnits,
				(key, executionUnit) -> result.add(executionUnit.getResult(),
						PartitionAndPath.forCoverageUnit(key.getPartition(), key.getUniformPath())));

		return result;
	}

}
