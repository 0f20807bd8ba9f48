package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of the retrieval strategies for query metrics stored as {@link IssueMetricDescriptor}s by name (e.g. test
 * query metrics). The uniform path of such a metric is the path prefix of the strategy, the path separator and the
 * name of the metric. The single metric is the number of items that match the metric's query.
 */
public abstract class IssueMetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

	/** The storage system of the project. */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	protected IssueMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Returns the name of the metric, the number of matching items. */
	protected abstract String getBasicMetricName();

	/** Returns the uniform path prefix under which the metrics appear. */
	protected abstract String getPathPrefix();

	/** Returns {@link #getPathPrefix()} followed by the path separator. */
	protected abstract String getPathPrefixWithSeparator();

	/** Returns the index of the metric descriptors by name. */
	protected abstract SerializationBasedValueIndex<IssueMetricDescriptor> getMetricIndex() throws StorageException;

	/** Returns the history index of the queried items as of the given commit. */
	protected abstract KeyedObjectIndexBase<?> getHistoryIndex(CommitDescriptor commit) throws StorageException;

	/**
	 * Returns the sorted ids of the items that match the query of the metric at the uniform path at the timestamp, or
	 * {@code null} if the path names no metric. An empty query matches all items of the item index.
	 */
	protected <T> List<String> getIssueIds(UniformPath uniformPath, long timestamp, ValueIndexBase<?> itemIndex,
			KeyedObjectIndexBase<T> historyIndex, SerializationBasedValueIndex<IssueMetricDescriptor> metricIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		String path = uniformPath.toString();
		if (!path.startsWith(getPathPrefixWithSeparator())) {
			return null;
		}
		IssueMetricDescriptor descriptor = metricIndex.getValue(path.substring(getPathPrefixWithSeparator().length()));
		if (descriptor == null) {
			return null;
		}

		String query = descriptor.getQuery();
		if (query == null || query.isEmpty()) {
			return CollectionUtils.sort(itemIndex.getAllKeys());
		}
		try {
			return CollectionUtils.sort(QueryableEntityUtils.runIssueQuery(historyIndex, query, timestamp,
					projectStorageSystem, globalStorageSystem, currentUser));
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new StorageException("Invalid query of " + getBasicMetricName() + " metric '" + path + "': "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Creates the metric entry of the uniform path with the given number of values. The first value is the number of
	 * the given item ids, the others are 0.
	 */
	protected MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
			int valueCount) {
		Object[] values = new Object[valueCount];
		values[0] = (double) issueIds.size();
		for (int i = 1; i < valueCount; i++) {
			values[i] = 0d;
		}
		return new MetricDirectoryEntry(uniformPath.toString(), values);
	}
}
