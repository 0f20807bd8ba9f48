package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Base class for strategies that prioritize test based on so-called *prioritization rounds*. The idea is that all test
 * that may potentially be run in a particular round are described by a predicate. This predicate might, for example,
 * define that all tests that have failed in the previously executed test run are part of that round. Then execution of
 * the strategy starts for the first round (from 1..n) and proceeds until either the round is over or some abort
 * criterion is fulfilled. Depending on the abort criterion, the strategy may skip straight to the next round or
 * completely abort. In summary, this generalizes common patterns between prioritizing by coverage, non-trivial
 * additional costs and such kind of scenarios.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(
			Collection<T> relevantTests,
			List<MethodLocation> methodsToTest) {
		List<T> result = new ArrayList<>();
		// Working copy. Tests equal by equals collapse into one entry here.
		Set<T> remainingTests = new HashSet<>(relevantTests);

		// Start executing prioritization rounds
		int roundNumber = 1;
		while (!remainingTests.isEmpty()) {
			// A new context every round means methodsToTest restarts from the full list. Removals
			// during a round do not carry over.
			RoundContext context = new RoundContext(roundNumber, methodsToTest);
			List<T> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests, context);
			result.addAll(prioritizedTestsOfThisRound);
			// Relies on equals and hashCode of the test type.
			remainingTests.removeAll(prioritizedTestsOfThisRound);
			// Tests still remaining at abort are left out of the result. An override must return
			// true for some empty round, otherwise a round that selects nothing repeats forever.
			if (shouldAbortTestPrioritization(roundNumber, prioritizedTestsOfThisRound)) {
				break;
			}
			roundNumber++;
		}
		return result;
	}

	/**
	 * Returns whether the entire test prioritization should abort after a round. The default implementation aborts
	 * complete prioritization if a prioritization round did not prioritize any tests. In case the test selection was
	 * limited only to some tests, for example those that are expected to cover changes, one may add an additional test
	 * for the <code>roundNumber</code>.
	 */
	protected <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(int roundNumber,
																					List<T> prioritizedTestsOfThisRound) {
		return prioritizedTestsOfThisRound.isEmpty();
	}

	/**
	 * Performs a single round of test prioritization and return the prioritized tests of that round.
	 *
	 * @param availableTests The tests for this round (which might have been preselected by {@link
	 *                       #filterAvailableTests(Set, RoundContext)}).
	 * @param context        The context of the round (e.g. its number and methods to test).
	 * @param <T>            The type of the available tests.
	 * @return The prioritized tests from this round.
	 */
	private <T extends IPrioritizableTests> List<T> performPrioritizationRound(Set<T> availableTests,
																			   RoundContext context) {
		// Order matters. Filtering comes first, so the initial scores are computed only for the
		// tests of this round. If the filter returns the set it was given, removals below shrink
		// the caller's remaining set directly.
		List<T> result = new ArrayList<>();

		// First, prefilter available tests
		availableTests = filterAvailableTests(availableTests, context);
		// Secondly, update bookkeeping data
		updateTestInfosBeforePrioritizationRound(availableTests, context);

		// Individually select and take the best test until no tests are left or the round is aborted
		while (!availableTests.isEmpty() && !shouldAbortPrioritizationRound(availableTests, context)) {
			// Cannot throw, since the loop condition guarantees a non-empty set. The abort check
			// runs before every pick, including the first.
			T selectedTest = selectNextTestInPrioritizationRound(availableTests);
			result.add(selectedTest);
			availableTests.remove(selectedTest);
			// Scores are recomputed after every pick, because a test's score is computed from the
			// round context, which subclasses change on selection.
			updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
		}

		return result;
	}

	/**
	 * Returns a subset of the given tests that are considered part of the current round. The default implementation
	 * returns all given tests.
	 */
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(
			Set<T> availableTests, RoundContext context) {
		// Returns the same set instance, not a copy.
		return availableTests;
	}

	/**
	 * Based on {@link IPrioritizableTests#getCurrentScore()} determines for a given set of available tests the best test
	 * to run next. This uses a greedy strategy and returns the test with the highest score.
	 */
	private static <T extends IPrioritizableTests> T selectNextTestInPrioritizationRound(
			Set<T> availableTests) {
		return getTestWithHighestScore(availableTests);
	}

	/**
	 * To be called after a test was selected to run in the next step. If overridden, subclasses should call the
	 * superclass implementation even if the method doesn't use any round information. This will ensure that test scores
	 * are updated.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(
			Set<T> availableTests, T selectedTest, RoundContext context) {
		// Subclasses that override this must call it, or scores go stale and later picks use
		// outdated values.
		updateTestScores(availableTests, context);
	}

	private <T extends IPrioritizableTests> void updateTestScores(Set<T> availableTests, RoundContext context) {
		availableTests.forEach(test -> test.setCurrentScore(computeCurrentTestScore(test, context)));
	}

	private static <T extends IPrioritizableTests> T getTestWithHighestScore(Set<T> availableTests) {
		// Throws NoSuchElementException on an empty set.
		return availableTests.stream().max(IPrioritizableTests.COMPARATOR_BY_SCORE)
				.orElseThrow(NoSuchElementException::new);
	}

	/**
	 * Computes the score of a test that is still available for selection. This is used to select the next best test,
	 * that is, the one with the highest score.
	 *
	 * @param test    The test to compute the score for.
	 * @param context Information about this round (for example what is the round number).
	 * @param <T>     Type of the test.
	 */
	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context);

	/**
	 * Should be called before the prioritization round is started at all and before the first test is selected. As the
	 * prioritization ensures that every executed test had the highest score when it was selected, this can be used to
	 * prepare the status of all tests for the current round. The default implementation updates all tests score according
	 * to {@link #computeCurrentTestScore(IPrioritizableTests, RoundContext)}.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests, RoundContext context) {
		// Without this, the first pick of a round would use scores from the previous round.
		updateTestScores(availableTests, context);
	}

	/**
	 * Returns whether or not to abort this round, given the currently available tests. Checked before each test
	 * selection.
	 */
	protected abstract <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(
			Set<T> availableTests, RoundContext context);

	/**
	 * Information about the current round of prioritization.
	 */
	public static class RoundContext {

		/** The number of the current prioritization round (starts with 1). */
		public final int roundNumber;

		/** The list of methods that should be test, i.e., which might be covered. */
		public final Set<MethodLocation> methodsToTest;

		/** Constructor */
		public RoundContext(int roundNumber, List<MethodLocation> methodsToTest) {
			this.roundNumber = roundNumber;
			// Copied, so per-round removals never touch the caller's list. Duplicate methods
			// collapse.
			this.methodsToTest = new HashSet<>(methodsToTest);
		}
	}
}
