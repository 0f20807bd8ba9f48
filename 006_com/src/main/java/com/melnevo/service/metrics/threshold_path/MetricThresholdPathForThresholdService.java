/*
 * Serves the same threshold time course, but the threshold is named directly by its group and
 * display name rather than chosen by metric and path. A request needs read permission and three
 * parameters: the configuration name, the threshold group name and the threshold display name. The
 * identifier built from the two names goes to the base class's computeThresholdPath. The timespan
 * runs from "start", or the oldest repository log timestamp, to "end", or the time-travel date.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;

import java.util.Date;

import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides the time course for a given metric threshold configuration and
 * metric.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.PROJECT, id = "metric-threshold-path-for-threshold", type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the time course for a given metric threshold configuration and metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Metric Thresholds", description = "Returns the metric thresholds")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = MetricThresholdPathForThresholdService.THRESHOLD_GROUP_NAME_PARAMETER, description = "Threshold group name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = MetricThresholdPathForThresholdService.THRESHOLD_DISPLAY_NAME_PARAMETER, description = "Threshold display name.", required = true) })
public class MetricThresholdPathForThresholdService extends MetricThresholdPathServiceBase {

	/** The threshold group name. */
	public static final String THRESHOLD_GROUP_NAME_PARAMETER = "thresholdGroupName";

	/** The threshold display name. */
	public static final String THRESHOLD_DISPLAY_NAME_PARAMETER = "thresholdDisplayName";

	// The read permission check runs before any required parameter is checked.
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		query.requireParameter(MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		query.requireParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		String thresholdConfigurationName = query.getStringParameter(MetricThresholdPathServiceBase.THRESHOLD_CONFIGURATION_NAME_PARAMETER);
		String thresholdGroupName = query.getStringParameter(THRESHOLD_GROUP_NAME_PARAMETER);
		String thresholdDisplayName = query.getStringParameter(THRESHOLD_DISPLAY_NAME_PARAMETER);

		// The time-travel date is the timestamp from the history option, or now; it also serves as
		// the default end of the timespan.
		Date timeTravelDate = getTimeTravelDate(determineHistoryOption(query));

		// Unlike the metric variant, the configuration is not loaded first, and the time-travel
		// date is not clamped to the end date. Configuration failures come back from
		// computeThresholdPath as InternalServiceException.
		EvaluatedMetricThresholdPath thresholdPath = computeThresholdPath(thresholdConfigurationName,
				new MetricThresholdIdentifier(thresholdGroupName, thresholdDisplayName),
				getStartDateOfTimespan(query, getServiceInfo()),
				getEndDateOfTimespan(query, timeTravelDate), timeTravelDate);

		return serializeObjectToHttp(thresholdPath, query);
	}

}
