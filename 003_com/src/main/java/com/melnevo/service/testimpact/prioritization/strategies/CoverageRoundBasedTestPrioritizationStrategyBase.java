package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for the coverage-based strategies. Implements prioritization rounds that run previously failed tests,
 * followed by previously skipped tests, followed by tests that cover changes, followed by recently added and modified
 * tests, followed by further rounds of tests that (additionally) cover changes. If no tests covering changes remain,
 * all remaining tests are prioritized in these further rounds.
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase
		extends RoundBasedTestPrioritizationStrategyBase {

	/**
	 * Special rounds are 1, 2 and 4, since ROUND_NUMBER_CHANGED_TESTS is (1 + 1) * 2 = 4. Round 3
	 * and rounds after 4 prioritize tests covering changes.
	 */
	private static final int ROUND_NUMBER_FAILED_TESTS = 1;
	private static final int ROUND_NUMBER_SKIPPED_TESTS = ROUND_NUMBER_FAILED_TESTS + 1;
	private static final int ROUND_NUMBER_CHANGED_TESTS = ROUND_NUMBER_SKIPPED_TESTS * 2;

	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		preprocessingStepManager.getStep(LoadCoveredMethodsStep.class).execute(tests);
		preprocessingStepManager.getStep(LoadTestDurationStep.class).execute(tests);
	}

	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(int roundNumber,
																					List<T> prioritizedTestsOfThisRound) {
		// Empty rounds 1 to 4 never end prioritization. Failed, skipped or added tests may simply
		// not exist.
		return super.shouldAbortTestPrioritization(roundNumber, prioritizedTestsOfThisRound)
				&& roundNumber > ROUND_NUMBER_CHANGED_TESTS;
	}

	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
																		  RoundContext context) {
		if (context.roundNumber == ROUND_NUMBER_FAILED_TESTS) {
			// In round 1 only tests that failed last round are executed.
			return CollectionUtils.filterToSet(availableTests,
					ETestSelectionReason.containsAnyFilter(ETestSelectionReason.PREVIOUSLY_FAILED));
		}
		// containsAnyFilter keeps tests that also have another reason.
		if (context.roundNumber == ROUND_NUMBER_SKIPPED_TESTS) {
			// In round 2 only tests that were skipped last round are executed.
			return CollectionUtils.filterToSet(availableTests,
					ETestSelectionReason.containsAnyFilter(ETestSelectionReason.PREVIOUSLY_SKIPPED));
		}
		if (context.roundNumber == ROUND_NUMBER_CHANGED_TESTS) {
			// In round 4 only tests that were added or modified are executed.
			return CollectionUtils.filterToSet(availableTests,
					ETestSelectionReason.containsAnyFilter(ETestSelectionReason.ADDED_OR_MODIFIED_TEST));
		}

		// If no tests covering changes remain, all remaining tests compete.
		Set<T> filteredTests = CollectionUtils.filterToSet(availableTests,
				ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES));
		if (!filteredTests.isEmpty()) {
			return filteredTests;
		}

		return availableTests;
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests, RoundContext context) {
		// Except in the round of added/modified tests, only retain those methods that are still marked to be tested,
		// as long as tests covering changes remain.
		if (context.roundNumber != ROUND_NUMBER_CHANGED_TESTS) {
			boolean testsCoveringChangesRemain = availableTests.stream()
					.anyMatch(ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES));
			if (testsCoveringChangesRemain) {
				// Narrowing happens before super, so the initial scores see the narrowed coverage.
				// Without tests covering changes, coverage is left as it is.
				availableTests.forEach(test -> test.retainAdditionallyCoveredMethods(context.methodsToTest));
			}
		}
		super.updateTestInfosBeforePrioritizationRound(availableTests, context);
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(
			Set<T> availableTests, T selectedTest, RoundContext context) {

		// Methods covered by the selected test no longer need testing.
		context.methodsToTest.removeAll(selectedTest.getCoveredMethods());

		// super runs after methodsToTest shrinks, so the recomputed scores see the reduced set.
		super.updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
	}

	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
																					 RoundContext context) {
		// These rounds take every filtered test, whatever it covers.
		if (context.roundNumber == ROUND_NUMBER_CHANGED_TESTS || context.roundNumber == ROUND_NUMBER_FAILED_TESTS
				|| context.roundNumber == ROUND_NUMBER_SKIPPED_TESTS) {
			// Run all available tests of these rounds.
			return false;
		}

		// Other rounds end once no available test adds coverage. For clusters, duplicates are
		// removed only within each cluster.
		return availableTests.stream().mapToLong(IPrioritizableTests::getNumberOfCurrentAdditionallyCoveredMethods)
				.sum() == 0;
	}
}
