/*
 * Compares a metric distribution across two commits for one resource sub-tree. The time-range base
 * class supplies the path and the start and end commits; processQuery opens the metric directory
 * index once per commit, reads and checks the request parameters against the schema, and hands
 * both indexes to MetricDistributionProvider. openIndex is the only storage access point for the
 * indexes.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns metrics distribution with deltas for a resource sub-tree. A metric
 * distribution delta can basically be thought of as a table which describes the
 * distribution of the delta for a set of specified metrics with respect to a
 * selected metric delta (called 'principal metric delta') according to a set of
 * given ranges (which are consecutive intervals based on a set of given
 * boundaries).
 */
@ASolmeRioService(id = "metric-distribution-delta/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns metrics distribution with deltas for a resource sub-tree. A metric distribution delta "
		+ "can basically be thought of as a table which describes the distribution of the delta for a set of specified metrics "
		+ "with respect to a selected metric delta (called 'principal metric delta') according to a set of given ranges "
		+ "(which are consecutive intervals based on a set of given boundaries).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDistributonWithDelta", description = "Returns the metric distribution and deltas for the resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		// These names are written out as string literals in processQuery rather than shared
		// constants, so renaming one here needs the matching literal changed too.
		@ASolmeRioServiceParameterDoc(name = "principal-metric-index", required = true, description = "The index (in the metrics schema) of the principal metric delta."),
		@ASolmeRioServiceParameterDoc(name = "metric-indexes", required = true, description = "A comma-separated list of indexes (in the metrics schema) denoting the metric deltas for which to compute the metric delta distribution."),
		@ASolmeRioServiceParameterDoc(name = "boundaries", required = true, description = "A comma-separated list of boundaries for the desired distribution intervals.") })
public class MetricDistributionDeltaService extends TimeRangeResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException,
			ServiceException {

		// In this class the schema is only used to validate the principal metric index below.
		MetricDirectorySchema schema = ResourceServiceUtils
				.getMetricDirectorySchema(uniformPath, getProjectStorageSystem());

		// Both indexes are opened before any parameter is read, so storage failures surface before
		// parameter errors.
		MetricDirectoryIndex endIndex = openIndex(end, uniformPath);
		MetricDirectoryIndex startIndex = openIndex(start, uniformPath);

		// A missing parameter yields -1, which checkValidDoubleMetric rejects as index < 0, so
		// this parameter is effectively required without a requireParameter call.
		int principalMetricIndex = query.getIntParameter(
				"principal-metric-index", -1);
		// With a five-entry schema, index 5 fails the range check and index 2 passes only if entry
		// 2 is NUMERIC; either failure throws ServiceNotFoundException.
		MetricDistributionService.checkValidDoubleMetric(schema, principalMetricIndex);

		// Unlike the principal index, these list entries are not checked against the schema here.
		List<Integer> metricIndexes = query
				.getIntegerListParameter("metric-indexes");
		List<Double> boundaries = query.getDoubleListParameter("boundaries");

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		// The start index precedes the end index in the argument list, so swapping them would swap
		// the direction of the deltas.
		return metricDistributionProvider
				.getMetricDistributionWithDeltaFor(uniformPath, startIndex,
						endIndex, principalMetricIndex, metricIndexes,
						boundaries, getLogger());
	}

	/** Opens the metric directory index at a certain {@link CommitDescriptor} */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit,
			String uniformPath) throws StorageException {
		// Each commit supplies its own branch name and timestamp, so the start and end indexes may
		// be read from different branches.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp());

		return ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccess);
	}

}
