package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.TestForPrioritization;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Prioritizes tests by their coverage per time unit, where methods that are
 * additionally covered are weighted much higher than methods that are already
 * covered by previously selected tests.
 */
public class AdditionalCoveragePerTimePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {

	/**
	 * Additional coverage outweighs already-covered coverage 5000 to 1, so a test adding even a
	 * small weight of new methods ranks above one that only re-covers many methods.
	 */
	private static final double FACTOR_FOR_ADDITIONAL_COVERAGE = 5000;
	private static final double FACTOR_FOR_NON_ADDITIONAL_COVERAGE = 1.0;

	/**
	 * This ensures that even if the test does <b>not</b> provide any coverage,
	 * we still prefer the fast one over the slower ones.
	 */
	protected static final int COVERAGE_CONTRIBUTION_CONSTANT = 1;

	/**
	 * We assume that the test takes 10s in order to de-prioritize tests that
	 * have no run time history.
	 */
	protected static final long ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN = 10000L;

	/**
	 * Lower bound for the test duration used in the score computation, so that
	 * a test duration of zero does not lead to a division by zero.
	 */
	protected static final int MIN_REALISTIC_TEST_DURATION_IN_MS = 1;

	@Override
	protected double computeCurrentTestScore(TestForPrioritization test, RoundContext context) {
		// Tests without a known duration are scored as if they took 10 seconds.
		return computeCoveragePerTimeUnit(test.getDurationInMs(ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN),
				test.getAllCurrentAdditionallyCoveredMethodsWeight(), test.getAllCoveredMethodsWeight());
	}

	/**
	 * Example: additional weight 2, total weight 5, duration 100 ms gives (5000*2 + 1*3 + 1) / 100
	 * = 100.04.
	 */
	protected static double computeCoveragePerTimeUnit(double testDurationInMs,
													   double currentAdditionalCoveredMethodsWeight, double allCoveredMethodsWeight) {
		// The additional weight is a subset of the total, so the remaining weight below is never
		// negative.
		CCSMAssert.isTrue(currentAdditionalCoveredMethodsWeight <= allCoveredMethodsWeight, "Invalid method weights");

		double otherCoveredMethodWeight = allCoveredMethodsWeight - currentAdditionalCoveredMethodsWeight;
		double coverageContribution = FACTOR_FOR_ADDITIONAL_COVERAGE * currentAdditionalCoveredMethodsWeight
				+ FACTOR_FOR_NON_ADDITIONAL_COVERAGE * otherCoveredMethodWeight + COVERAGE_CONTRIBUTION_CONSTANT;
		// Zero or negative durations are clamped to 1 ms, so the division never divides by zero.
		double durationInMs = Math.max(MIN_REALISTIC_TEST_DURATION_IN_MS, testDurationInMs);
		return coverageContribution / durationInMs;
	}

}
