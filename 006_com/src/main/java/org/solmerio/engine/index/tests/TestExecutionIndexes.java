package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Index definitions for indexes related to storing the results of executed tests. Since there are
 * multiple indexes of different types which must not conflict (i.e. using the same name), all of
 * them are defined here as collections of the shared type and specialized name (e.g. "metrics" is
 * not as a general enough index type name and cannot be used for all indexes here).
 */
public class TestExecutionIndexes {

	/** Count metric partition */
	public static final String COUNT_METRIC_PARTITION = "count";

	/** Duration metric partition */
	public static final String DURATION_METRIC_PARTITION = "duration";

	/** Result metric partition */
	public static final String RESULT_METRIC_PARTITION = "result";

	/** Type of the test execution content index */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE =
			TokenElementIndex.class;

	/** Name of the test execution content index */
	public static final String TEST_EXECUTION_CONTENT_INDEX_NAME = "test-executions-content";

	/** Type of the test execution directory index */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE =
			ContainerIndex.class;

	/** Name of the test execution directory index */
	public static final String TEST_EXECUTION_DIRECTORY_INDEX_NAME = "test-execution-dir";

	/** Type of the test execution metrics index */
	public static final Class<MetricsIndex> TEST_EXECUTION_METRICS_INDEX_TYPE =
			MetricsIndex.class;

	/** Name of the test execution metrics index */
	public static final String TEST_EXECUTION_METRICS_INDEX_NAME =
			"test-execution-metrics";

	/** Type of the test execution metric schema index */
	public static final Class<MetricSchemaIndex> TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE =
			MetricSchemaIndex.class;

	/** Name of the test execution metric schema index */
	public static final String TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME =
			"test-execution-metric-schema";

	/** Type of the test execution metrics directory index */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE =
			MetricDirectoryIndex.class;

	/** Name of the test execution metrics directory index */
	public static final String TEST_EXECUTION_METRICS_DIRECTORY_INDEX_NAME =
			"test-execution-metrics-dir";

	/** Type of the test execution metrics trend index */
	public static final Class<MetricTrendIndex> TEST_EXECUTION_METRICS_TREND_INDEX_TYPE =
			MetricTrendIndex.class;

	/** Name of the test execution metrics trend index */
	public static final String TEST_EXECUTION_METRICS_TREND_INDEX_NAME =
			"test-execution-metric-trend";
}
