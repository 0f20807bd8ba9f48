package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/** The test prioritization strategies that a test impact request can select by name. */
public enum ETestPrioritizationStrategy implements ITestPrioritizationStrategyType {

	/** Keeps the order in which the tests are given. */
	NO_PRIORITIZATION(NoPrioritizationStrategy.class),

	/** Orders the tests randomly. */
	FULLY_RANDOM(FullyRandomPrioritizationStrategy.class),

	/** Orders the impacted tests first, each group randomly. */
	RANDOM_BUT_IMPACTED_FIRST(RandomButImpactedFirstPrioritizationStrategy.class),

	/** Orders the tests by their additional coverage per time. */
	ADDITIONAL_COVERAGE_PER_TIME(AdditionalCoveragePerTimePrioritizationStrategy.class);

	/** The class of the strategy. */
	private final Class<? extends ITestPrioritizationStrategy> strategyClass;

	/** Constructor. */
	ETestPrioritizationStrategy(Class<? extends ITestPrioritizationStrategy> strategyClass) {
		this.strategyClass = strategyClass;
	}

	/** Returns the strategy used when a request names none. */
	public static ETestPrioritizationStrategy getDefault() {
		return ADDITIONAL_COVERAGE_PER_TIME;
	}

	/** {@inheritDoc} */
	@Override
	public ITestPrioritizationStrategy create() throws ReflectiveOperationException {
		return strategyClass.getDeclaredConstructor().newInstance();
	}
}
