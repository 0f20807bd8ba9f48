package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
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
 * Base class of the retrieval strategies for metrics on the result of a stored query (e.g. an issue query). The
 * uniform path of such a metric is the path prefix of the strategy, the path separator and the name of the stored
 * query. The first metric is the number of items that match the query.
 */
public abstract class StoredQueryMetricRetrievalStrategyBase implements IMetricRetrievalStrategy {

	/** The storage system of the project. */
	protected final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	protected StoredQueryMetricRetrievalStrategyBase(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Returns the name of the basic metric, the number of matching items. */
	protected abstract String getBasicMetricName();

	/** Returns the uniform path prefix under which the stored queries appear. */
	protected abstract String getPathPrefix();

	/** Returns {@link #getPathPrefix()} followed by the path separator. */
	protected abstract String getPathPrefixWithSeparator();

	/** Returns the index of the stored queries by name. */
	protected abstract SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex()
			throws StorageException;

	/** Returns the history index of the queried items as of the given commit. */
	protected abstract KeyedObjectIndexBase<?> getHistoryIndex(CommitDescriptor commit) throws StorageException;

	/** Creates the metric schema; the first entry is the basic metric. Subclasses append their metrics. */
	protected MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry(getBasicMetricName(),
				"Number of " + getBasicMetricName() + " matching the query", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC)));
		return schema;
	}

	/**
	 * Returns the sorted ids of the items that match the stored query of the uniform path at the timestamp, or
	 * {@code null} if the path names no stored query. An empty query matches all items of the item index.
	 */
	protected <T> List<String> getIssueIds(UniformPath uniformPath, long timestamp, ValueIndexBase<?> itemIndex,
			KeyedObjectIndexBase<T> historyIndex, SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {
		String path = uniformPath.toString();
		if (!path.startsWith(getPathPrefixWithSeparator())) {
			return null;
		}
		StoredQueryDescriptor descriptor = queryIndex.getValue(path.substring(getPathPrefixWithSeparator().length()));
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
			throw new StorageException("Invalid stored query '" + descriptor.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the metric entry of the uniform path with the given number of values. The first value is the number of
	 * the given item ids, the others start at the default value of their type in {@link #createMetricSchema()}.
	 */
	protected MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
			int valueCount) {
		MetricDirectorySchema schema = createMetricSchema();
		Object[] values = new Object[valueCount];
		for (int i = 0; i < valueCount && i < schema.size(); i++) {
			values[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
		values[0] = (double) issueIds.size();
		return new MetricDirectoryEntry(uniformPath.toString(), values);
	}
}
