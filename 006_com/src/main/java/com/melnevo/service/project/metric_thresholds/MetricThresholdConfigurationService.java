package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Service to handle {@link MetricThresholdConfiguration}s.
 */
@ASolmeRioService(id = MetricThresholdConfigurationService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage metric thresholds.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_INCLUDE_DEFAULT_CONFIGURATIONS, description = "Whether to include default configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_LOAD_WITH_BASE_CONFIGURATIONS, description = "Whether to fully load a configuration (including its base configurations)"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_PROJECT_NAME, description = "project name in order to load built-in configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_CHECK_CAN_DELETE, description = "if this parameter is set, an empty string will be returned if the configuration "
				+ "with the given name can be deleted, an error message otherwise") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class MetricThresholdConfigurationService
		extends ConfigurationServiceBase<MetricThresholdConfiguration> {

	/** Service name */
	public static final String SERVICE_NAME = "metric-threshold-configurations";

	/** A parameter that indicates if the default configurations should be included. */
	public static final String PARAM_INCLUDE_DEFAULT_CONFIGURATIONS = "includeDefaultConfigurations";

	/** A parameter that indicates if the configuration should be returned with the base configurations included. */
	public static final String PARAM_LOAD_WITH_BASE_CONFIGURATIONS = "loadWithBaseConfigurations";

	/**
	 * Parameter used to check if it is safe to delete a threshold configuration. If this is checked, the service
	 * returns an empty string if the configuration can be deleted, an error message otherwise.
	 */
	public static final String PARAM_CHECK_CAN_DELETE = "checkCanDelete";

	/**
	 * Parameter that indicates which project overrides have to be applied (supports overriding global built-in threshold
	 * configurations with project overrides).
	 */
	public static final String PARAM_PROJECT_NAME = "projectName";

	/**
	 * The constructor.
	 */
	public MetricThresholdConfigurationService() {
		super(MetricThresholdConfiguration.class);
	}

	/**
	 * {@inheritDoc} Additionally, if the "checkCanDelete" parameter is set, the service checks if there are deriving
	 * threshold configurations. If so, an error message is returned instead of the configuration.
	 */
	@Override
	protected HttpResult elementGetQuery(String elementName, HttpQuery query) throws ServiceException,
			StorageException {
		// The delete check runs before anything is loaded and returns its result directly.
		// getDeleteCheckResult yields null when nothing derives from the name, and that null is
		// serialized as the response.
		if (query.getBooleanParameter(PARAM_CHECK_CAN_DELETE)) {
			// Check if it is safe to delete the given threshold configuration
			return serializeObjectToHttp(getDeleteCheckResult(elementName), query);
		}

		MetricThresholdConfiguration thresholdConfiguration = getElement(elementName, query);
		if (thresholdConfiguration == null) {
			// An unknown name is reported as a StorageException rather than as an empty response.
			throw new StorageException("Configuration not found: " + elementName);
		}

		// Built-in configurations skip the per-element permission check. They are not read from
		// the global index but resolved through a project's storage.
		if (!MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(elementName)) {
			checkGetPermissions(thresholdConfiguration);
		}

		return serializeObjectToHttp(thresholdConfiguration, query);
	}

	/**
	 * Returns an error message if the threshold configuration cannot be deleted. Otherwise, null is returned.
	 */
	private String getDeleteCheckResult(String elementName) throws StorageException {
		// Only direct children are collected. A configuration that derives from one of these
		// children is not listed.
		List<String> derivingConfigurations = new ArrayList<>();

		// Every stored configuration is scanned, so the cost grows with the number of stored
		// configurations.
		for (var entry : getIndex().getAllEntries()) {
			MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();

			// Base names are matched with case-sensitive String.equals against the requested name.
			if (thresholdConfiguration.hasBaseConfiguration()
					&& elementName.equals(thresholdConfiguration.getBaseConfigurationName())) {
				derivingConfigurations.add(thresholdConfiguration.getName());
			}
		}

		if (derivingConfigurations.isEmpty()) {
			return null;
		}

		return "The configuration '" + elementName
				+ "' cannot be deleted because the following configurations inherit it: "
				+ derivingConfigurations.toString();
	}

	/**
	 * Returns the {@link MetricThresholdConfiguration} identified by the given name. If
	 * {@link #PARAM_LOAD_WITH_BASE_CONFIGURATIONS} is set to true, the result will include all threshold classifications
	 * from the current threshold configuration and from all base configurations (see
	 * {@link MetricThresholdConfiguration#createEvaluatedConfigurationFromBaseConfigurations()}).
	 */
	@Override
	protected MetricThresholdConfiguration getElement(String thresholdConfigurationName, HttpQuery query)
			throws StorageException {
		boolean fullyLoadConfiguration = query
				.getBooleanParameter(PARAM_LOAD_WITH_BASE_CONFIGURATIONS);

		// Built-in names never reach the global index, so they need the project name parameter
		// even for a plain read.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(thresholdConfigurationName, query, fullyLoadConfiguration);
		}

		MetricThresholdConfiguration thresholdConfiguration;
		// Both branches may return null for an unknown name, which is passed on to the caller.
		if (fullyLoadConfiguration) {
			thresholdConfiguration = getIndex().getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			thresholdConfiguration = getIndex()
					.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}

		if (thresholdConfiguration == null) {
			return null;
		}

		// With base loading, the result is a new evaluated configuration that combines
		// classifications from the whole base chain. Evaluation failures are rethrown as
		// StorageException, the same type callers already handle for missing data.
		if (fullyLoadConfiguration) {
			try {
				return thresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
			} catch (MetricThresholdConfigurationException e) {
				throw new StorageException(e);
			}
		}

		return thresholdConfiguration;
	}

	/**
	 * Loads a built-in threshold configuration, possibly overridden by project specific settings.
	 */
	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
			HttpQuery query, boolean fullyLoadConfiguration) throws StorageException {

		// A project is required because built-in configurations can be overridden per project.
		String projectName = query.getStringParameter(PARAM_PROJECT_NAME);
		if (projectName == null) {
			throw new StorageException(
					"Project name parameter must be specified to load a built-in configuration");
		}

		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		// Callers may pass an alias. It is resolved before the project storage is opened, and the
		// resolved name is what the loader receives.
		projectName = projectIndex.resolveAlias(projectName);
		SchemaAwareStorageSystem projectStorageSystem = getServiceInfo().getStorageLayer()
				.openProjectStorageSystem(projectName);

		// The configuration is evaluated for the current date with the time of day stripped, so
		// all calls on the same day use the same date.
		return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName,
				fullyLoadConfiguration, projectName, projectStorageSystem, getGlobalStorageSystem(),
				DateUtils.getNowWithoutTime(), true);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If {@link #PARAM_INCLUDE_DEFAULT_CONFIGURATIONS} is set, the default threshold configurations will also be
	 * included.
	 */
	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException, StorageException {
		// Without the flag, the base class listing is used unchanged and contains only stored
		// configurations.
		if (!query.getBooleanParameter(PARAM_INCLUDE_DEFAULT_CONFIGURATIONS)) {
			return super.elementsGetAllQuery(query);
		}

		List<String> thresholdConfigurationNames = new ArrayList<>();
		// The four built-in names always come first, in this fixed order. They are followed by the
		// stored names visible to the caller, and duplicates are not removed.
		thresholdConfigurationNames.add("Melnevo Default");
		thresholdConfigurationNames.add("Project Default");
		thresholdConfigurationNames.add("Non Code Default");
		thresholdConfigurationNames.add("Issue Default");
		thresholdConfigurationNames.addAll(Arrays.asList(listElementNames()));

		String[] result = thresholdConfigurationNames
				.toArray(new String[thresholdConfigurationNames.size()]);
		return serializeObjectToHttp(result, query);
	}

	/** {@inheritDoc} */
	@Override
	protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
		return openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected void validateElement(MetricThresholdConfiguration metricThresholdConfiguration,
			SpecificationLoader prototypeLoader) throws StorageException, InternalServiceException {
		try {
			// Configuration errors are rethrown as InternalServiceException, so callers handle
			// only the service exception types.
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration,
					prototypeLoader, getIndex(), getGlobalStorageSystem());
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(MetricThresholdConfiguration element) {
		return element.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// The name list and the element list below use the same permission filter, so both show
		// only configurations the caller may see.
		return CollectionUtils.toArray(CollectionUtils.map(
				PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex()),
				MetricThresholdConfiguration::getName), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected MetricThresholdConfiguration[] listElements() throws StorageException {
		return CollectionUtils.toArray(PermissionFilterUtils
				.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex()), MetricThresholdConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	protected EBasicPermissionScope getPermissionScope() {
		return EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS;
	}
}
