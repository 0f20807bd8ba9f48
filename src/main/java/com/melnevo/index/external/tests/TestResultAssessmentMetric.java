package com.melnevo.index.external.tests;

import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The result of a test execution as assessment: green for passed, yellow for ignored or skipped and red for failed
 * tests (see {@link TestExecution#createAssessment()}).
 */
public class TestResultAssessmentMetric implements ITestExecutionMetric {

	/** The partition of the metric. */
	private static final String PARTITION = "test-result-assessment";

	/** The cached values by uniform path. */
	private final PairList<String, Assessment> cachedValues = new PairList<>();

	/** Constructor. The metrics index is where the caller stores the values; it is not read. */
	public TestResultAssessmentMetric(MetricsIndex testExecutionMetricsIndex) {
		// values are stored by the caller
	}

	/** {@inheritDoc} */
	@Override
	public void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution) {
		cachedValues.add(uniformPath, testExecution.createAssessment());
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Assessment> getCachedMetricValues() {
		return cachedValues;
	}

	/** {@inheritDoc} */
	@Override
	public String getMetricPartition() {
		return PARTITION;
	}
}
