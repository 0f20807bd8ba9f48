package com.melnevo.index.tests;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the test query metrics of a project by name. Their values are shown
 * below the path {@value #TEST_QUERY_METRIC_PATH_PREFIX}.
 */
@Index(name = TestQueryMetricIndex.INDEX_NAME)
public class TestQueryMetricIndex extends SerializationBasedValueIndex<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-query-metrics";

	/** The path prefix below which the test queries appear. */
	public static final String TEST_QUERY_METRIC_PATH_PREFIX = "-test-query-";

	/** {@link #TEST_QUERY_METRIC_PATH_PREFIX} followed by the path separator. */
	public static final String TEST_QUERY_METRIC_PATH_PREFIX_WITH_SEPARATOR = TEST_QUERY_METRIC_PATH_PREFIX + "/";

	/** Constructor. */
	public TestQueryMetricIndex(IStore store) {
		super(store);
	}
}
