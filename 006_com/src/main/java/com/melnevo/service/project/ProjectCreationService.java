/*
 * Serves GET and PUT requests for project configurations. GET checks view permission, optionally
 * resolves an alias and returns the configuration stored in the project's meta index. PUT parses a
 * ProjectConfiguration from the body, checks its identifiers and the create or edit permission,
 * and can validate it. It then either creates the project, makes the caller its admin and can
 * schedule a data copy from another project, or (with only-config-update) refreshes the existing
 * project and decides whether re-analysis is needed. That decision compares the stored connectors
 * with those that validation put into the shared instance list currentConnectors, so validation
 * has to run before the comparison reads that list.
 */
package com.melnevo.service.project;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.CopyProjectDataTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Responsible for creating new project configurations and triggering
 * re-analysis. Returns a {@link ProjectServiceApi.ProjectUpdateResult} that
 * contains the following information:
 * <ul>
 * <li>success or error message, and</li>
 * <li>whether re-analysis was necessary due to the performed update.</li>
 * </ul>
 */
@ASolmeRioService(id = "create-project", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for creating a new project based on a project configuration.")
@ASolmeRioServiceMethodDocs({ @ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProjectConfiguration", description = "Returns the configuration used for creation of the project named as the closing part of the URL."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' or an error message.", description = "The configuration for the project is expected as the body of the post request (java type ConnectorConfiguration).") })
@ASolmeRioServiceParameterDocs({ @ASolmeRioServiceParameterDoc(name = ProjectCreationService.ONLY_CONFIG_UPDATE_PARAMETER_NAME, description = "Parameter for indicating that a PUT request should only update the\t" +
		"project configuration as opposed to creating a new project."),
		@ASolmeRioServiceParameterDoc(name = ProjectCreationService.SKIP_PROJECT_VALIDATION, description = "Whether to skip the validation of the project. Can be used to force project" +
				" creation despite validation errors."),
		@ASolmeRioServiceParameterDoc(name = ProjectCreationService.COPY_DATA_FROM_PROJECT, description = "Whether to copy all data (ext. uploads, finding exclusions, etc.) from an existing project.") })
@MelnevoServiceCriticalEvent(method = EHttpMethod.PUT, message = "Project creation event")
public class ProjectCreationService extends SolmeRioServiceBase {

	/** URL parameter indicating whether to only update a project configuration */
	protected static final String ONLY_CONFIG_UPDATE_PARAMETER_NAME = "only-config-update";

	/** URL parameter indicating whether to reanalyze project if needed */
	protected static final String REANALYZE_IF_REQUIRED = "reanalyze-if-required";

	/**
	 * General parameter used in various services to decide whether an alias should
	 * be taken into account or not.
	 */
	protected static final String SKIP_ALIAS_RESOLUTION = "skip-alias-resolution";

	/** Parameter indicating whether to skip project validation */
	protected static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/** Parameter indicating whether to copy data from an existing project */
	protected static final String COPY_DATA_FROM_PROJECT = "copy-data-from-project";

	/** List of the currently loaded connector descriptors */
	private final List<ConnectorDescriptorBase> currentConnectors = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Any method other than GET or PUT is rejected here, before storage is touched.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// The target is the project id or an alias of one.
		String projectOrAlias = query.getTarget();
		if (query.getMethod() == EHttpMethod.GET) {
			// Alias resolution is on unless skip-alias-resolution is set, in which case the target
			// must be a literal project id.
			return serializeObjectToHttp(getProjectConfiguration(projectOrAlias,
					query.getBooleanParameter(SKIP_ALIAS_RESOLUTION)), query);
		}
		// Only PUT can reach this point, because checkMethod has already passed.
		return serializeObjectToHttp(processPutRequest(query), query);
	}

	/**
	 * Get a project configuration object. An id can be given or an alias for an id.
	 */
	private ProjectConfiguration getProjectConfiguration(String projectOrAlias, boolean skipAliasResolution)
			throws StorageException, UnauthorizedException {
		// The view permission is checked against the target as given, before any alias is
		// resolved.
		getPermissions().checkProjectPermission(projectOrAlias, EProjectPermission.VIEW);

		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		if (!skipAliasResolution) {
			// resolveAlias turns an alias into the project id under which the configuration is
			// stored.
			projectOrAlias = projectIndex.resolveAlias(projectOrAlias);
		}
		// retrieveProjectConfig opens that project's storage and reads the configuration from its
		// meta index.
		return retrieveProjectConfig(projectOrAlias, getServiceInfo().getStorageLayer());
	}

	/**
	 * Processes a PUT request: creates a project and/or triggers its re-analysis.
	 */
	private ProjectServiceApi.ProjectUpdateResult processPutRequest(HttpQuery query)
			throws ServiceException, StorageException {
		// The index is opened once and used both for the existence check below and, later, for
		// looking up a copy source.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		ProjectConfiguration projectConfiguration = parseObjectFromHttp(query, ProjectConfiguration.class);
		// Identifiers are checked before any permission check or write, and a problem becomes a
		// BadRequestException whose message starts with "Project could not be created."
		Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Project could not be created. " + errorMessage.get());
		}
		String projectId = projectConfiguration.getId();

		// The creator records the requesting user's name and the PROJECT_CREATION reason, and it
		// is used for both creation and refresh.
		ProjectCreator projectCreator = new ProjectCreator(getServiceInfo().getStorageLayer(),
				getServiceInfo().getSpecificationLoader(), Optional.of(getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// If a project with that name does not yet exist, the user needs the global
		// create project permission
		if (projectIndex.getProjectWithoutAliasResolution(projectId) == null) {
			// The existence check ignores aliases, so an id that is only an alias counts as new
			// and needs the global CREATE_PROJECTS permission, while an existing id needs EDIT on
			// that project.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		}

		return getProjectUpdateResult(query, projectConfiguration, projectCreator, projectIndex);
	}

	private ProjectServiceApi.ProjectUpdateResult getProjectUpdateResult(HttpQuery query,
			ProjectConfiguration projectConfiguration, ProjectCreator projectCreator, ProjectIndex projectIndex)
			throws ServiceException, StorageException {
		// The summary is only used when logging a caught configuration or trigger error, and it
		// switches to the update wording once the only-config-update branch is taken.
		String errorSummary = "Error while creating project.";
		boolean skipProjectValidation = query.getBooleanParameter(SKIP_PROJECT_VALIDATION);
		try {
			// validate project config
			if (!skipProjectValidation) {
				// Validation also appends the loaded connector descriptors to currentConnectors,
				// and projectReAnalysisRequired reads them in the update branch.
				validateProjectConfiguration(projectConfiguration);
			}
			// The update branch returns early, so it never creates a project, grants admin rights
			// or copies data.
			if (query.getBooleanParameter(ONLY_CONFIG_UPDATE_PARAMETER_NAME)) {
				errorSummary = "Error while updating/re-analyzing project.";
				return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator,
						query.getBooleanParameter(REANALYZE_IF_REQUIRED));
			}
			// The parameter's presence enables copying, not a boolean value, and its value names
			// the source project.
			boolean copyDataFromExistingProject = query.hasParameter(COPY_DATA_FROM_PROJECT);
			if (copyDataFromExistingProject) {
				// The caller needs VIEW on the source project before anything is created.
				getPermissions().checkProjectPermission(query.getStringParameter(COPY_DATA_FROM_PROJECT),
						EProjectPermission.VIEW);
			}
			// Validation inside createProject is skipped when skip-project-validation is set, and
			// the third argument is false exactly when data is copied from another project.
			projectCreator.createProject(projectConfiguration, !skipProjectValidation, !copyDataFromExistingProject);

			// The new entry is read back by its id so that the caller can be granted admin rights
			// on it.
			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class, null)
					.getProjectWithoutAliasResolution(projectConfiguration.getId());
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.makeCurrentUserProjectAdmin(projectInfo);

			// The copy runs after creation and the admin grant, because it pauses and schedules
			// work for the new project, which must already exist.
			if (copyDataFromExistingProject) {
				copyDataFromProject(query.getStringParameter(COPY_DATA_FROM_PROJECT), projectConfiguration.getId(),
						projectIndex);
			}

			// A successful creation always reports true in the re-analysis flag.
			return new ProjectServiceApi.ProjectUpdateResult("success", true);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			getLogger().error(errorSummary, e);
			return new ProjectServiceApi.ProjectUpdateResult(e.getMessage(), false);
		}
	}

	private void copyDataFromProject(String fromProject, String newProject, ProjectIndex projectIndex)
			throws StorageException, BadRequestException {
		// The source is looked up without alias resolution, so naming it by an alias fails with a
		// BadRequestException.
		if (projectIndex.getProjectWithoutAliasResolution(fromProject) == null) {
			throw new BadRequestException("Project to copy data from does not exist: " + fromProject);
		}

		// The new project is paused in the scheduling filter, and then a RELOAD command is sent to
		// the scheduler through the message broker before the copy job is queued.
		pauseProject(newProject);

		SchedulerCommunicator.sendSchedulerCommand(getServiceInfo().getStorageLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD);
		// The job is described with the source project, the CopyProjectDataTrigger class, the
		// target project and a readable description such as "Copy project data from a to b".
		JobDescriptor copyDataJob = new JobDescriptor(fromProject, CopyProjectDataTrigger.class, null, newProject,
				"Copy project data from " + fromProject + " to " + newProject);
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), copyDataJob);
	}

	private void pauseProject(String newProject) throws StorageException {
		// pause target project
		ProjectSchedulingFilter.modifyProjectSchedulingFilter(getServiceInfo().getGlobalStorageSystem(),
				projectSchedulingFilter -> projectSchedulingFilter.pauseProject(newProject));
	}

	private ProjectServiceApi.ProjectUpdateResult getUpdateOrReAnalysisResult(
			ProjectConfiguration projectConfiguration, ProjectCreator projectCreator, boolean reAnalyzeIfRequired)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// There are three outcomes. If nothing relevant changed, the project is refreshed with
		// true and the result is ("success", false). If a change needs re-analysis and
		// reanalyze-if-required is set, the project is refreshed with false and the result comes
		// from ProjectReanalysisService. Otherwise nothing is refreshed and ("success", true)
		// tells the caller that re-analysis is needed.
		boolean reAnalysisRequired = projectReAnalysisRequired(projectConfiguration);
		if (!reAnalysisRequired) {
			projectCreator.refreshProject(projectConfiguration, true);
		} else if (reAnalyzeIfRequired) {
			projectCreator.refreshProject(projectConfiguration, false);
			return ProjectReanalysisService.triggerReanalysis(projectConfiguration.getId(), getServiceInfo());
		}

		return new ProjectServiceApi.ProjectUpdateResult("success", reAnalysisRequired);
	}

	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig)
			throws StorageException, ProjectConfigurationException {
		// The old configuration is read under the new configuration's id, so this path expects the
		// project to exist already.
		ProjectConfiguration oldProjectConfig = retrieveProjectConfig(newProjectConfig.getId(),
				getServiceInfo().getStorageLayer());

		// With an embedded profile its name is compared, and otherwise the referenced profile name
		// is. For example, an old profile "A" and a new profile name "B" return true.
		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();
		if (oldEmbeddedAnalysisProfile == null) {
			/*
			 * Without an embedded profile in the old configuration, the referenced
			 * analysis profile names are compared. A different profile requires a
			 * re-analysis.
			 */
			if (!oldProjectConfig.getAnalysisProfileName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		} else if (!oldEmbeddedAnalysisProfile.getName().equals(newProjectConfig.getAnalysisProfileName())) {
			return true;
		}

		// The old connectors are loaded without validation and compared against currentConnectors
		// as filled by validateProjectConfiguration.
		List<ConnectorDescriptorBase> oldConnectors = new ArrayList<>();
		retrieveConnectors(oldProjectConfig, oldConnectors, false);

		return connectorsRequireReAnalysis(oldConnectors);
	}

	/**
	 * Retrieves the project configuration with the given project name in
	 * <code>storageLayer</code>, which is the general {@link StorageLayer} for
	 * this Melnevo instance.
	 */
	public static ProjectConfiguration retrieveProjectConfig(String projectName, StorageLayer storageLayer)
			throws StorageException {
		// try-with-resources closes the project storage system once the configuration has been
		// read.
		try (SchemaAwareStorageSystem projectStorageSystem = storageLayer.openProjectStorageSystem(projectName)) {
			MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

			// Each connector's option map is reordered to follow its descriptor's options, sorted
			// by visibility.
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				ConnectorDescriptorBase connectorDescriptor = ConfigRegistry.getInstance()
						.createConnectorDescriptor(connectorConfiguration.getType());

				connectorConfiguration.sortOptionMap(CollectionUtils.sort(connectorDescriptor.getOptions(),
						ConfigOptionDescriptorBase.getByVisibilityComparator()));
			}

			return projectConfiguration;
		}
	}

	/** Determines whether a re-analysis needs to be triggered. */
	private boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> oldConnectors) {
		// A different connector count always requires re-analysis, for example 2 stored connectors
		// against 3 current ones.
		if (oldConnectors.size() != currentConnectors.size()) {
			return true;
		}

		// Connectors are paired by position, so reordering otherwise identical connectors can
		// count as a change.
		for (int i = 0; i < oldConnectors.size(); ++i) {
			try {
				if (connectorRequiresReAnalysis(oldConnectors.get(i), currentConnectors.get(i))) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
				// A reflection failure on one pair is only logged, and that pair is then treated
				// as unchanged.
				getLogger().warn("Exception during comparison of old and updated connector: " + e.getMessage() + "\n"
						+ Arrays.toString(e.getStackTrace()));
			}
		}

		return false;
	}

	/** Compares the relevant fields of two connectors. */
	private static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase connectorBefore,
			ConnectorDescriptorBase connectorAfter)
			throws IllegalArgumentException, IllegalAccessException, SecurityException {

		// Only fields whose AConfigExposed annotation sets changeRequiresReAnalysis are compared,
		// and they are taken from the new connector's class.
		for (Field field : ReflectionUtils.getAllFields(connectorAfter.getClass())) {
			if (!fieldChangeRequiresReAnalysis(field)) {
				continue;
			}

			// setAccessible lets private descriptor fields be read.
			field.setAccessible(true);
			Object newValue = field.get(connectorAfter);

			// The old field is looked up by name on the old connector's class, which can differ
			// from the new one, and a missing field counts as a change.
			Field oldField = ReflectionUtils.getField(connectorBefore.getClass(), field.getName());
			if (oldField == null) {
				/*
				 * In this case, we consider the field's value to have changed, so a
				 * re-analysis is required.
				 */
				return true;
			}

			oldField.setAccessible(true);
			Object oldValue = oldField.get(connectorBefore);

			/*
			 * Re-analysis must be triggered if the string representations of the new and the
			 * old value are different. Note that this provides an Over-approximation,
			 * resulting in potentially unnecessary re-analyses, which we currently accept.
			 */
			if (!safeToString(oldValue).equals(safeToString(newValue))) {
				return true;
			}
		}

		return false;
	}

	/** Invokes toString() on the passed object, unless it is null. */
	private static String safeToString(Object value) {
		// Mapping null to an empty string lets the callers compare values with equals without a
		// null check.
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/** Determines whether a change of this field requires re-analysis. */
	private static boolean fieldChangeRequiresReAnalysis(Field field) {
		AConfigExposed exposedConfig = field.getAnnotation(AConfigExposed.class);
		// A field without the annotation, or with changeRequiresReAnalysis false, never triggers
		// re-analysis.
		return exposedConfig != null && exposedConfig.changeRequiresReAnalysis();
	}

	/**
	 * Validates the project configuration by loading and validating all
	 * connectors.
	 */
	private void validateProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		// The profile named in the configuration is looked up in the global analysis profile
		// index, and if it is not found the resulting ProjectConfigurationException becomes a
		// failed result in getProjectUpdateResult.
		AnalysisProfile analysisProfile = IndexUtils.openAnalysisProfileIndex(getServiceInfo().getStorageLayer())
				.getValue(projectConfiguration.getAnalysisProfileName());
		if (analysisProfile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + projectConfiguration.getAnalysisProfileName());
		}

		// The configuration is deep-copied so that embedding the profile and clearing its name do
		// not change the caller's object, which is later passed to createProject or
		// refreshProject.
		projectConfiguration = (ProjectConfiguration) SerializationUtils.cloneBySerialization(projectConfiguration,
				Thread.currentThread().getContextClassLoader());
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		projectConfiguration.setAnalysisProfileName(null);

		// The validated descriptors are appended to the instance field, where
		// connectorsRequireReAnalysis reads them.
		retrieveConnectors(projectConfiguration, currentConnectors, true);
	}

	/**
	 * Retrieves all the connector descriptors into the given list. Also validates
	 * each connector if validateConnectors is true.
	 */
	private void retrieveConnectors(ProjectConfiguration projectConfig,
			List<ConnectorDescriptorBase> connectorListToFill, boolean validateConnectors)
			throws ProjectConfigurationException, StorageException {

		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The context carries the requesting user, the index layer and the external credentials
		// index that connector loading can use.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				Optional.of(getUser().getUsername()), IndexLayer.of(getServiceInfo().getStorageLayer()),
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {

			ConnectorDescriptorBase connectorDescriptor;
			// With validation, loadAndValidateConnector is used, and its failures surface as
			// ProjectConfigurationException.
			if (validateConnectors) {
				connectorDescriptor = ConnectorUtils.loadAndValidateConnector(connector, context, null);
			} else {
				connectorDescriptor = ConnectorUtils.loadConnector(connector, context, null);
			}
			// Descriptors are appended in configuration order, and the list is not cleared first,
			// so a caller that needs an empty list must pass one.
			connectorListToFill.add(connectorDescriptor);
		}
	}
}
