/*
 * Serves the time course of the threshold that applies to one metric at one path. A request needs
 * read permission on the project and three parameters: the configuration name, the metric name and
 * the path. The named configuration is loaded for the requested point in time. The best-matching
 * threshold for the metric and path is then looked up and handed to the base class's
 * computeThresholdPath together with the timespan bounds. When no threshold matches, the response
 * is a serialized null. The content hash adds the threshold configuration index hash, so cached
 * answers change when configurations change.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the time course for a given metric threshold configuration and
 * metric.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.PROJECT, id = "metric-threshold-path-for-metric", type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricThresholdPathForMetricService.METRIC_NAME_PARAMETER, description = "The name of the metric."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name =  MetricThresholdPathForMetricService.PATH_PARAMETER, description = "Path without the project prefix.") })
public class MetricThresholdPathForMetricService extends MetricThresholdPathServiceBase {
	
	/** The metric name query parameter. */
	public static final String METRIC_NAME_PARAMETER = "metricName";
	
	/** The path query parameter. */
	public static final String PATH_PARAMETER = "path";

	// The permission check comes before any parameter is read, so an unauthorized caller gets no
	// validation feedback.
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		
		// These calls reject missing parameters only. Of the three values, only the configuration
		// name is also checked for emptiness, so an empty metric name or path still reaches the
		// threshold lookup.
		query.requireParameter(MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(METRIC_NAME_PARAMETER);
		query.requireParameter(PATH_PARAMETER);
		
		String thresholdConfigurationName = query.getStringParameter(MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER);

		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			throw new BadRequestException(
					MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER + " must not be empty.");
		}
		
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER);
		String path = query.getStringParameter(PATH_PARAMETER);
		
		// The configuration is loaded for the same history option as the request, so threshold
		// selection matches the requested point in time.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName, true, getServiceInfo(), historyAccessOption, true);
		
		try {
			
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, path);
			Date timeTravelDate = getTimeTravelDate(historyAccessOption);
			
			if (!thresholdIdentifier.isPresent()) {
				// A missing threshold is not an error; the client receives a serialized null
				// instead of a failure.
				return serializeObjectToHttp(null, query);
			}
			
			// The end falls back to the time-travel date when "end" is absent or negative.
			Date endDateOfTimespan = getEndDateOfTimespan(query, timeTravelDate);
			
			// The evaluation date is clamped to the end of the timespan. For example, with t=2000
			// and end=1500, the path is evaluated at 1500, not 2000.
			if (timeTravelDate.after(endDateOfTimespan)) {
				timeTravelDate = endDateOfTimespan;
			}
			
			return serializeObjectToHttp(computeThresholdPath(thresholdConfigurationName, thresholdIdentifier.get(), getStartDateOfTimespan(query, getServiceInfo()), endDateOfTimespan, timeTravelDate), query);
		
		} catch (MetricThresholdConfigurationException e) {
			// Configuration errors during threshold selection reach the client as internal errors,
			// not as bad requests.
			throw new InternalServiceException(e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		// The inherited hash is combined with the threshold configuration index hash and digested
		// again with MD5, so the cache key changes whenever stored configurations change.
		return Digester.createMD5Digest(
				super.generateContentHash(query) + MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}

}
