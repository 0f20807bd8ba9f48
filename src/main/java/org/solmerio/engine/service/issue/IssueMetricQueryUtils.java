package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Runs issue queries on the {@link IssueHistoryIndex} of a project. */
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
	 * Returns the metric entry of the issue metric path at the given timestamp: for a metric the number of issues that
	 * match its query, for a folder the sum over its metrics, with the values of the direct children.
	 * 
	 * @throws BadRequestException
	 *             if a query is invalid.
	 */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		IssueMetricIndex metricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueHistoryIndex historyIndex = openHistoryIndex(projectStorageSystem);
		return createEntry(uniformPath, timestamp, metricIndex, historyIndex, projectStorageSystem,
				globalStorageSystem, currentUser);
	}

	/** Computes the entry of a metric or folder and, for a folder, of its direct children. */
	private static MetricDirectoryEntry createEntry(String uniformPath, long timestamp, IssueMetricIndex metricIndex,
			IssueHistoryIndex historyIndex, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, BadRequestException {
		IssueMetricDescriptor descriptor = metricIndex.getValue(uniformPath);
		if (descriptor != null) {
			double count = countIssues(descriptor.getQuery(), timestamp, historyIndex, projectStorageSystem,
					globalStorageSystem, currentUser);
			return new MetricDirectoryEntry(uniformPath, new Object[] { count });
		}

		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, IssueMetricIndex.createMetricSchema());
		double sum = 0;
		for (Map.Entry<String, EResourceType> child : metricIndex.getChildResourceTypesForPath(uniformPath, false)
				.entrySet()) {
			MetricDirectoryEntry childEntry = createEntry(uniformPath + "/" + child.getKey(), timestamp, metricIndex,
					historyIndex, projectStorageSystem, globalStorageSystem, currentUser);
			entry.setChildMetrics(child.getKey(), childEntry.getValues());
			sum += childEntry.getDoubleValue(0);
		}
		entry.setValue(0, sum);
		return entry;
	}

	/** Returns the number of issues that match the query at the given timestamp. */
	private static double countIssues(String query, long timestamp, IssueHistoryIndex historyIndex,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		try {
			return QueryableEntityUtils.runIssueQuery(historyIndex, query, timestamp, projectStorageSystem,
					globalStorageSystem, currentUser).size();
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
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
		if (metricIndex.hasValue(path)) {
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
					metricIndex.getValue(metricPath).getQuery(), start, end, currentUser);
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
