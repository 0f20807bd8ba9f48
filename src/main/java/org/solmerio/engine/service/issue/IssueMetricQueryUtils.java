package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Runs issue queries on the {@link IssueHistoryIndex} of a project and answers the stored query metric paths through
 * the {@link MetricRetrievalStrategyFactory}.
 */
public class IssueMetricQueryUtils {

	/** Returns the ids of the issues that currently match the query. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, QueryParsingException, QueryCompilationException {
		return QueryableEntityUtils.runIssueQueryNow(openHistoryIndex(projectStorageSystem), query,
				projectStorageSystem, globalStorageSystem, currentUser);
	}

	/**
	 * Returns the number of issues matching the query over the given time range (see
	 * {@link QueryableEntityUtils#getIssueTrend}).
	 * 
	 * @throws BadRequestException
	 *             if the query is invalid.
	 */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String query, long start, long end, User currentUser)
			throws StorageException, BadRequestException {
		try {
			return QueryableEntityUtils.getIssueTrend(openHistoryIndex(projectStorageSystem), projectStorageSystem,
					globalStorageSystem, query, start, end, currentUser);
		} catch (jakarta.ws.rs.BadRequestException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the metric entry of the stored query metric path (issue, spec item or test query path) at the given
	 * timestamp: for a metric the entry of the retrieval strategy of its path type, for an issue folder the sum over its
	 * metrics, with the values of the direct children.
	 * 
	 * @throws BadRequestException
	 *             if a query is invalid, or if a path other than an issue path names no stored query.
	 */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		IssueMetricIndex metricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(UniformPath.valueOf(uniformPath),
				projectStorageSystem);
		MetricDirectoryEntry entry = createEntry(uniformPath, HistoryAccessOption.readTimestampUnbranched(timestamp),
				metricIndex, strategy, globalStorageSystem, currentUser);
		if (entry == null) {
			throw new BadRequestException("Path not found: " + uniformPath);
		}
		return entry;
	}

	/** Returns whether the path is a spec item or test query metric path (issue paths are tested separately). */
	public static boolean isSpecItemOrTestQueryPath(String uniformPath) {
		return EnumSet.of(EType.SPEC_ITEMS, EType.TEST_QUERY).contains(UniformPath.valueOf(uniformPath).getType());
	}

	/**
	 * Computes the entry of a metric through the strategy or, for an issue folder, of the folder and its direct
	 * children; {@code null} for any other path that names no stored query.
	 */
	private static MetricDirectoryEntry createEntry(String uniformPath, HistoryAccessOption historyAccessOption,
			IssueMetricIndex metricIndex, IMetricRetrievalStrategy strategy,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, BadRequestException {
		try {
			MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(UniformPath.valueOf(uniformPath),
					historyAccessOption, globalStorageSystem, currentUser);
			if (entry != null || !IssueMetricIndex.isIssueMetricPath(uniformPath)) {
				return entry;
			}
		} catch (StorageException e) {
			if (e.getCause() instanceof QueryParsingException || e.getCause() instanceof QueryCompilationException) {
				throw new BadRequestException("Could not process query: " + e.getCause().getMessage(), e);
			}
			throw e;
		}

		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, IssueMetricIndex.createMetricSchema());
		double sum = 0;
		for (Map.Entry<String, EResourceType> child : metricIndex.getChildResourceTypesForPath(uniformPath, false)
				.entrySet()) {
			MetricDirectoryEntry childEntry = createEntry(uniformPath + "/" + child.getKey(), historyAccessOption,
					metricIndex, strategy, globalStorageSystem, currentUser);
			entry.setChildMetrics(child.getKey(), childEntry.getValues());
			sum += childEntry.getDoubleValue(0);
		}
		entry.setValue(0, sum);
		return entry;
	}

	/**
	 * Returns the history of the issue metric path between the timestamps: for a metric the trend of its query, for a
	 * folder the sum of the trends of all metrics below it (each metric keeps its last value until it changes).
	 * 
	 * @throws BadRequestException
	 *             if a query is invalid.
	 */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(UniformPath uniformPath, long start, long end,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		String path = uniformPath.toString();
		IssueMetricIndex metricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		List<String> metricPaths = new ArrayList<>();
		if (metricIndex.getQueryForPath(path) != null) {
			metricPaths.add(path);
		} else {
			metricIndex.getChildResourceTypesForPath(path, true).forEach((childPath, type) -> {
				if (type == EResourceType.FILE) {
					metricPaths.add(path + "/" + childPath);
				}
			});
		}

		List<PairList<Long, Double>> trends = new ArrayList<>();
		TreeSet<Long> timestamps = new TreeSet<>();
		for (String metricPath : metricPaths) {
			PairList<Long, Double> trend = getIssueTrend(projectStorageSystem, globalStorageSystem,
					metricIndex.getQueryForPath(metricPath).getQuery(), start, end, currentUser);
			trends.add(trend);
			timestamps.addAll(trend.extractFirstList());
		}

		List<TrendEntry<Object[]>> history = new ArrayList<>();
		for (long timestamp : timestamps) {
			double sum = 0;
			for (PairList<Long, Double> trend : trends) {
				sum += getValueAt(trend, timestamp);
			}
			history.add(new TrendEntry<>(timestamp, new Object[] { sum }));
		}
		return history;
	}

	/** Returns the last value of the trend at or before the timestamp, or 0 if the trend starts later. */
	private static double getValueAt(PairList<Long, Double> trend, long timestamp) {
		double value = 0;
		for (int i = 0; i < trend.size() && trend.getFirst(i) <= timestamp; i++) {
			value = trend.getSecond(i);
		}
		return value;
	}

	/** Opens the issue history index of the project. */
	private static IssueHistoryIndex openHistoryIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
	}
}
