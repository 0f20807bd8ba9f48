package com.melnevo.index.external.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A metric computed for each test execution. The values are first cached per test (uniform path) and then stored by
 * the caller in the metrics index, in the partition of the metric.
 */
public interface ITestExecutionMetric {

	/** Computes the metric value for the test execution of the test with the given uniform path and caches it. */
	void computeAndCacheResult(String uniformPath, CommitDescriptor commit, TestExecution testExecution);

	/** Returns the cached values by uniform path, in the order they were computed. */
	PairList<String, ? extends Serializable> getCachedMetricValues();

	/** Returns the partition of the metrics index the values of this metric are stored in. */
	String getMetricPartition();
}
