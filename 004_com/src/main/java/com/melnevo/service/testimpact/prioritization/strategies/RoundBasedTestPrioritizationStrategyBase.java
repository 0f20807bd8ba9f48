package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for test prioritization strategies that follow a specific reoccurring pattern.
 * <p>
 * The basic pattern is to compute a score for each test and then order the tests descending by this score.
 * The difference from simply ordering all tests according to this score is that after each test selection, we
 * recompute the scores for the remaining tests, as their scores may change depending on the previously selected tests.
 * Tests are prioritized in rounds, and subclasses may restrict which tests are considered in each round and when a
 * round or the whole prioritization ends.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	@Override
	public List<TestForPrioritization> orderTests(Collection<TestForPrioritization> relevantTests,
												  List<MethodLocation> methodsToTest) throws StorageException {
		List<TestForPrioritization> result = new ArrayList<>();
		// The copy leaves the input unchanged and drops duplicates by equals. Preprocessing
		// receives this mutable set.
		Set<TestForPrioritization> remainingTests = new HashSet<>(relevantTests);
		preProcessTests(remainingTests);

		int roundNumber = 1;
		// When an abort breaks the loop, tests still remaining are not added to the result.
		while (!remainingTests.isEmpty()) {
			// A new context is built from the full method list every round, so per-round changes
			// to its keys never carry over.
			RoundContext context = new RoundContext(roundNumber, methodsToTest);
			List<TestForPrioritization> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests,
					context);
			result.addAll(prioritizedTestsOfThisRound);
			remainingTests.removeAll(prioritizedTestsOfThisRound);

			if (shouldAbortTestPrioritization(roundNumber, prioritizedTestsOfThisRound)) {
				break;
			}
			roundNumber++;
		}

		return result;
	}

	protected boolean shouldAbortTestPrioritization(int roundNumber,
													List<TestForPrioritization> prioritizedTestsOfThisRound) {
		return prioritizedTestsOfThisRound.isEmpty();
	}

	/**
	 * Can be overridden to pre-process the given tests.
	 */
	protected void preProcessTests(Set<TestForPrioritization> tests) throws StorageException {
	}

	/**
	 * Depending on the filter, the set passed in may be the caller's remaining set itself.
	 * Removals below then shrink it directly.
	 */
	protected List<TestForPrioritization> performPrioritizationRound(Set<TestForPrioritization> availableTests,
																	 RoundContext context) {
		List<TestForPrioritization> result = new ArrayList<>();
		availableTests = filterAvailableTests(availableTests, context);
		updateTestInfosBeforePrioritizationRound(availableTests, context);
		// The abort check sees scores already updated after the previous selection.
		while (!availableTests.isEmpty() && !shouldAbortPrioritizationRound(availableTests, context)) {
			TestForPrioritization selectedTest = selectNextTestInPrioritizationRound(availableTests, context);
			result.add(selectedTest);
			availableTests.remove(selectedTest);
			updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
		}
		return result;
	}

	/**
	 * Can be overridden to limit the tests selected in a prioritization round.
	 */
	protected Set<TestForPrioritization> filterAvailableTests(Set<TestForPrioritization> availableTests,
															  RoundContext context) {
		return availableTests;
	}

	/**
	 * Selects the next test to execute within a prioritization round. By default, selects the test with the highest
	 * score. Subclasses can implement a more sophisticated selection mechanism.
	 */
	protected TestForPrioritization selectNextTestInPrioritizationRound(Set<TestForPrioritization> availableTests,
																		RoundContext context) {
		return getTestWithHighestScore(availableTests);
	}

	protected void updateTestInfosAfterTestSelection(Set<TestForPrioritization> availableTests,
													 TestForPrioritization selectedTest, RoundContext context) {
		updateTestScores(availableTests, context);
	}

	protected void updateTestScores(Set<TestForPrioritization> availableTests, RoundContext context) {
		availableTests.forEach(test -> test.setCurrentScore(computeCurrentTestScore(test, context)));
	}

	/**
	 * Throws NoSuchElementException on an empty set. The round loop only calls this after checking
	 * for emptiness.
	 */
	protected TestForPrioritization getTestWithHighestScore(Set<TestForPrioritization> availableTests) {
		return availableTests.stream().max(TestForPrioritization.COMPARATOR_BY_SCORE)
				.orElseThrow(NoSuchElementException::new);
	}

	protected abstract double computeCurrentTestScore(TestForPrioritization test, RoundContext context);

	protected abstract boolean shouldAbortPrioritizationRound(Set<TestForPrioritization> availableTests,
															  RoundContext context);

	protected void updateTestInfosBeforePrioritizationRound(Set<TestForPrioritization> availableTests,
															RoundContext context) {
		updateTestScores(availableTests, context);
	}

	public static class RoundContext {
		public final int roundNumber;
		public final List<String> methodKeysToTest;

		public RoundContext(int roundNumber, List<MethodLocation> methodsToTest) {

			this.roundNumber = roundNumber;
			// Method keys are computed once per round and form a mutable list that subclasses
			// shrink as tests are selected. They are the keys of the methods' ids, as covered methods are.
			this.methodKeysToTest = CollectionUtils.map(methodsToTest, location -> MethodId.of(location).toIndexKey());
		}
	}

}
