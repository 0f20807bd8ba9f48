package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for test prioritization strategies based on the coverage of a test.
 * <p>
 * This class requires coverage data and test durations, which are loaded in a
 * pre-processing step. Tests are prioritized in rounds:
 * <ol>
 * <li>Tests that failed in the last test execution</li>
 * <li>Tests that were skipped in the last test execution</li>
 * <li>Tests that have been added or whose code has been modified (round 4)</li>
 * <li>In all other rounds, tests that cover changes, or all remaining tests if
 * there are none of those left</li>
 * </ol>
 * <p>
 * In the rounds for failed, skipped and changed tests, all tests of the
 * respective category are prioritized. In all other rounds, a round ends as
 * soon as no remaining test reliably covers additional methods.
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase
        extends RoundBasedTestPrioritizationStrategyBase {

	/** The round number for tests that failed in the last test execution */
	protected static final int ROUND_NUMBER_FAILED_TESTS = 1;
	/** The round number for tests that were skipped in the last test execution */
	protected static final int ROUND_NUMBER_SKIPPED_TESTS = 2;
	/**
	 * The round number for tests that have been added or their code has been
	 * modified
	 */
	protected static final int ROUND_NUMBER_CHANGED_TESTS = 4;

	@Override
	protected void preProcessTests(Set<TestForPrioritization> tests) throws StorageException {
		super.preProcessTests(tests);
		// Base preprocessing runs first, then coverage and durations are loaded, since scoring
		// needs both.
		loadFurtherData(tests);
	}

	protected void loadFurtherData(Set<TestForPrioritization> tests) throws StorageException {
		preprocessingStepManager.getStep(LoadCoveredMethodsStep.class).execute(tests);
		preprocessingStepManager.getStep(LoadTestDurationStep.class).execute(tests);
	}

	@Override
	protected boolean shouldAbortTestPrioritization(int roundNumber,
			List<TestForPrioritization> prioritizedTestsOfThisRound) {
		// Prioritization stops only on an empty round after round 4. Empty failed, skipped,
		// round-3 or changed-test rounds never end it.
		return super.shouldAbortTestPrioritization(roundNumber, prioritizedTestsOfThisRound)
				&& roundNumber > ROUND_NUMBER_CHANGED_TESTS;
	}

	@Override
	protected Set<TestForPrioritization> filterAvailableTests(Set<TestForPrioritization> availableTests,
			RoundContext context) {
		if (context.roundNumber == ROUND_NUMBER_FAILED_TESTS) {
			return CollectionUtils.filterToSet(availableTests,
					test -> test.selectionReason == ETestSelectionReason.PREVIOUSLY_FAILED);
		} else if (context.roundNumber == ROUND_NUMBER_SKIPPED_TESTS) {
			return CollectionUtils.filterToSet(availableTests,
					test -> test.selectionReason == ETestSelectionReason.PREVIOUSLY_SKIPPED);
		} else if (context.roundNumber == ROUND_NUMBER_CHANGED_TESTS) {
			return CollectionUtils.filterToSet(availableTests,
					test -> test.selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST);
		} else {
			// Any other round number, including round 3, takes tests covering changes first and
			// falls back to all remaining tests once none are left.
			Set<TestForPrioritization> filteredTests = CollectionUtils.filterToSet(availableTests,
					test -> test.selectionReason == ETestSelectionReason.COVERS_CHANGES);
			if (!filteredTests.isEmpty()) {
				return filteredTests;
			}
			return availableTests;
		}
	}

	@Override
	protected void updateTestInfosBeforePrioritizationRound(Set<TestForPrioritization> availableTests,
			RoundContext context) {
		// We are supposed to prioritize by the covered methods that are to be tested
		// instead of the additionally covered methods (compared to all previous tests).
		// But only if there are some tests left that cover changes. Else we would
		// deprioritize all remaining tests.
		if (context.roundNumber != ROUND_NUMBER_CHANGED_TESTS) {
			// Additional coverage is narrowed to methods still to be tested only while
			// change-covering tests remain. Otherwise every remaining test would drop to zero
			// additional coverage. Round 4 is skipped, so changed tests keep their full coverage.
			boolean testsCoveringChangesRemain = availableTests.stream()
					.anyMatch(test -> test.selectionReason == ETestSelectionReason.COVERS_CHANGES);
			if (testsCoveringChangesRemain) {
				availableTests.forEach(test ->
						test.intersectCurrentAdditionallyCoveredMethods(context.methodKeysToTest));
			}
		}

		// Scores are recomputed by the base class, so the narrowing must happen before this call.
		super.updateTestInfosBeforePrioritizationRound(availableTests, context);
	}

	@Override
	protected void updateTestInfosAfterTestSelection(Set<TestForPrioritization> availableTests,
			TestForPrioritization selectedTest, RoundContext context) {
		// The removal only lasts for this round, because each round gets a fresh context built
		// from all methods to test. It happens before the base class recomputes scores.
		context.methodKeysToTest.removeAll(selectedTest.getReliablyCoveredMethods());
		super.updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
	}

	@Override
	protected boolean shouldAbortPrioritizationRound(Set<TestForPrioritization> availableTests, RoundContext context) {
		// Failed, skipped and changed-test rounds never end early; they take every test of their
		// category.
		if (context.roundNumber == ROUND_NUMBER_CHANGED_TESTS || context.roundNumber == ROUND_NUMBER_FAILED_TESTS
				|| context.roundNumber == ROUND_NUMBER_SKIPPED_TESTS) {
			// otherwise we deprioritize large chunks of tests that are
			// important to speed up the typical developer feedback workflow.
			return false;
		}

		// A round ends once no remaining test reliably adds coverage. The leftover tests move on
		// to the next round.
		return CollectionUtils.allMatch(availableTests,
				test -> test.getReliablyCurrentAdditionallyCoveredMethods().isEmpty());
	}
}
