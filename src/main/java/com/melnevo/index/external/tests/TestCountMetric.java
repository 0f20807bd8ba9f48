package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Counts the test executions: each executed test counts 1, so that aggregating over a directory gives the number of
 * tests in it.
 */
public class TestCountMetric implements ITestExecutionMetric {

	/** The partition of the metric. */
	public static final String PARTITION = "test-count";

	/** The cached values by uniform path. */
	private final PairList<String, Double> cachedValues = new PairList<>();

	/** Constructor. The metrics index is where the caller stores the values; it is not read. */
	public TestCountMetric(MetricsIndex testExecutionMetricsIndex) {
		// values are stored by the caller
	}

	/** {@inheritDoc} */
	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution) {
		cachedValues.add(uniformPath, 1.0);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Double> getCachedMetricValues() {
		return cachedValues;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return PARTITION;
	}
}
