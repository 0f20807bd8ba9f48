/*
 * Resolves test-query metrics for a path into a metric directory entry, on top of the shared
 * issue-metric retrieval logic in the base class. It opens the test index, the test query metric
 * index and the test execution history index from the project storage system. It then gathers ids
 * through the inherited getIssueIds and passes them to the inherited entry builder. The remaining
 * overrides give the base class the metric name, path prefixes and indexes it works with.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.testimpact.TestIndex;
import com.melnevo.index.tests.TestQueryMetricIndex;

import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestExecutionHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class TestQueryMetricRetrievalStrategy extends IssueMetricRetrievalStrategyBase {

	public TestQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
		super(projectStorageSystem);
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException {

		TestIndex issueIndex = projectStorageSystem.openProjectIndex(TestIndex.class, historyAccessOption);
		// Opened with a null history access option, while the test and history indexes use the
		// caller's option.
		TestQueryMetricIndex metricIndex = projectStorageSystem.openProjectIndex(TestQueryMetricIndex.class, null);

		TestExecutionHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(TestExecutionHistoryIndex.class,
				historyAccessOption);

		// Ids are resolved at the option's timestamp, or at the current time when the option has
		// none.
		List<String> issueIds = getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), issueIndex,
				historyIndex, metricIndex, globalStorageSystem, currentUser);
		// A null id list makes the whole lookup return null, while an empty list still goes on to
		// build an entry.
		if (issueIds == null) {
			return null;
		}

		return getMetricDirectoryEntry(issueIds, uniformPath, 1);
	}

	/** {@inheritDoc} */
	@Override
	protected String getBasicMetricName() {
		return "Tests";
	}

	/** {@inheritDoc} */
	@Override
	protected String getPathPrefix() {
		return TestQueryMetricIndex.TEST_QUERY_METRIC_PATH_PREFIX;
	}

	/** {@inheritDoc} */
	@Override
	protected String getPathPrefixWithSeparator() {
		return TestQueryMetricIndex.TEST_QUERY_METRIC_PATH_PREFIX_WITH_SEPARATOR;
	}

	/** {@inheritDoc} */
	@Override
	protected SerializationBasedValueIndex<IssueMetricDescriptor> getMetricIndex() throws StorageException {
		// Opens the same index with the same null option as the lookup above, so both read one
		// metric index.
		return projectStorageSystem.openProjectIndex(TestQueryMetricIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected TestExecutionHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
		// Reads history at the given commit instead of at a caller-supplied access option.
		return projectStorageSystem.openProjectIndex(TestExecutionHistoryIndex.class,
				IndexUtils.createReadHistoryAccessOption(commit));
	}
}
