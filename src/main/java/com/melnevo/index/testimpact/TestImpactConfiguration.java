/*
 * Sets up three triggers for uploaded test executions, each built with parallel concurrency: one
 * stores their metrics and content, one links them to test implementations, and a metric directory
 * updater is reused for them. The updater is redirected by renaming each index it uses to the
 * matching test execution index, and it gets two metric blocks, one for test count and one for
 * test duration.
 */
package com.melnevo.index.testimpact;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryUpdater;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;

import com.melnevo.index.configuration.TriggerConfigurationBase;
import com.melnevo.index.external.tests.TestCountMetric;
import com.melnevo.index.external.tests.TestDurationMetric;

/**
 * Configuration of the processing of uploaded test executions: the {@link TestMetricsAndContentSynchronizer} stores
 * their metrics and content, the {@link TestLinksSynchronizer} links them to their test implementations and the
 * {@link MetricDirectoryUpdater}, under the test stores' names, keeps the directories and metrics of the -test- tree.
 */
public class TestImpactConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public TestImpactConfiguration() {
		super("Test Executions", "The metrics of uploaded test executions and their links to the tests.", Set.of(),
				null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// Each renameIndex call below swaps one index name of the directory updater for a test
		// execution index name. This lets the updater keep directories, metrics, schema and trends
		// for test executions rather than for the indexes it names by default.
		TriggerBuilder directories = new TriggerBuilder(MetricDirectoryUpdater.class, ETriggerConcurrency.PARALLEL);
		directories.renameIndex(TokenElementIndex.INDEX_NAME, TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_NAME);
		directories.renameIndex(MetricsIndex.INDEX_NAME, TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_NAME);
		directories.renameIndex(ContainerIndex.INDEX_NAME, TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_NAME);
		directories.renameIndex(MetricDirectoryIndex.INDEX_NAME,
				TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_NAME);
		directories.renameIndex(MetricSchemaIndex.INDEX_NAME,
				TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME);
		directories.renameIndex(MetricTrendIndex.INDEX_NAME,
				TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_NAME);
		// Each row holds a partition and a display name. Both are added as parameters of a
		// "metric" block, so this adds two blocks: TestCountMetric.PARTITION with "Tests" and
		// TestDurationMetric.PARTITION with "Test Duration".
		for (String[] metric : new String[][] { { TestCountMetric.PARTITION, "Tests" },
				{ TestDurationMetric.PARTITION, "Test Duration" } }) {
			directories.addBlockParameter("metric", "partition", metric[0]);
			directories.addBlockParameter("metric", "name", metric[1]);
		}
		// The returned array holds the synchronizers and the renamed directory updater.
		return new TriggerBuilder[] {
				new TriggerBuilder(TestMetricsAndContentSynchronizer.class, ETriggerConcurrency.PARALLEL),
				new TriggerBuilder(TestLinksSynchronizer.class, ETriggerConcurrency.PARALLEL), directories };
	}
}
