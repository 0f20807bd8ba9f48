package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns metrics distributions for a resource sub-tree. A metric distribution
 * can basically be thought of as a table which describes the distribution of a
 * set of specified metrics with respect to a selected metric (called 'principal
 * metric') according to a set of given ranges (which are consecutive intervals
 * based on a set of given boundaries).
 */
@ASolmeRioService(id = "metric-distribution/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns metrics distributions for a resource sub-tree. A metric "
		+ "distribution can basically be thought of as a table which describes the distribution of a set of specified metrics "
		+ "with respect to a selected metric (called 'principal metric') according to a set of given ranges "
		+ "(which are consecutive intervals based on a set of given boundaries).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricDistributionEntry>", description = "Returns the metric distribution for the resource provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.PRINCIPAL_METRIC_INDEX_PARAMETER, required = true, description = "The index (in the metrics schema) of the principal metric."),
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.METRIC_INDEXES_PARAMETER, required = true, description = "A comma-separated list of indexes (in the metrics schema) denoting the metrics for which to compute the metric distribution."),
		@ASolmeRioServiceParameterDoc(name = MetricDistributionService.BOUNDARIES_PARAMETER, required = true, description = "A comma-separated list of boundaries for the desired distribution intervals."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class MetricDistributionService extends
		AnalysisAwareQueryBasedCachingService {

	/** Query parameter that sets the principal metric index */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	/**
	 * Query parameter that sets a list of metric indexes to compute the metric
	 * distribution for
	 */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/**
	 * Query parameter that can be used to define an arbitrary list of
	 * boundaries (to define the ranges for the metric distribution)
	 */
	public static final String BOUNDARIES_PARAMETER = "boundaries";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The permission check runs before any storage access.
		getPermissions().checkReadCurrentProject();

		// One trailing slash is removed after cleaning the path, so a target given as a directory
		// with a slash finds the same entry as one without it.
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The index is opened at the time given by the "t" parameter, while the schema below is
		// read without a history option.
		MetricDirectoryIndex index = ResourceServiceUtils
				.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						determineHistoryOption(query));
		MetricDirectorySchema schema = ResourceServiceUtils
				.getMetricDirectorySchema(uniformPath, getProjectStorageSystem());

		// Parameters are checked only after the index and schema have been opened.
		query.requireParameter(PRINCIPAL_METRIC_INDEX_PARAMETER);
		query.requireParameter(METRIC_INDEXES_PARAMETER);
		query.requireParameter(BOUNDARIES_PARAMETER);

		// The fallback of -1 lies outside every schema, so checkValidDoubleMetric rejects it.
		int principalMetricIndex = query.getIntParameter(
				PRINCIPAL_METRIC_INDEX_PARAMETER, -1);
		checkValidDoubleMetric(schema, principalMetricIndex);

		List<Integer> metricIndexes = query
				.getIntegerListParameter(METRIC_INDEXES_PARAMETER);
		List<Double> boundaries = query
				.getDoubleListParameter(BOUNDARIES_PARAMETER);

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		return serializeObjectToHttp(metricDistributionProvider
				.getMetricDistributionFor(uniformPath, index,
						principalMetricIndex, metricIndexes, boundaries,
						getLogger()), query);
	}

	/**
	 * Checks if the given metric index denotes a valid double metric in the
	 * given schema and throws an exception if this is not the case.
	 */
	public static void checkValidDoubleMetric(MetricDirectorySchema schema,
			int index) throws ServiceException {
		// Valid indexes run from 0 to size - 1. With 10 entries, index 10 is rejected. Both an
		// out-of-range index and a non-numeric metric are reported as not found.
		if (index < 0 || index >= schema.getEntries().size()) {
			throw new ServiceNotFoundException("Invalid metric index  " + index);
		} else if (schema.getEntries().get(index).getValueType() != EMetricValueType.NUMERIC) {
			throw new ServiceNotFoundException("Metric with index " + index
					+ " is not a numeric metric");
		}
	}

}
