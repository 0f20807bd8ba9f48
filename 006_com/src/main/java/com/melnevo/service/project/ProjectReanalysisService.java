/*
 * Re-analyzes a project on request: the GET handler checks EDIT permission on the project named by
 * the request target and delegates to triggerReanalysis, which other callers may also use
 * directly. triggerReanalysis first validates the project's connectors; only if that succeeds does
 * it flag the project as reanalyzing in the global project index, resume it if it is paused and
 * schedule a reanalysis job. The outcome is returned as a ProjectUpdateResult, with configuration
 * errors reported as an unsuccessful result rather than an exception.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ProjectValidationUtils;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for re-analyzing a project.
 */
@ASolmeRioService(id = ProjectReanalysisService.SERVICE_ID, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for re-analyzig a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The String success", description = "Re-analyzes the project specified after the slash.")
@MelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Project reanalysis event")
public class ProjectReanalysisService extends SolmeRioServiceBase {

	/** ID of this service. */
	public static final String SERVICE_ID = "reanalyze-project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		String project = query.getTarget();
		// The permission check lives here, not in triggerReanalysis, so direct callers of that
		// method must do their own check.
		getPermissions().checkProjectPermission(project, EProjectPermission.EDIT);
		ProjectServiceApi.ProjectUpdateResult result = triggerReanalysis(project, getServiceInfo());
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Initiate reanalysis for a project.
	 */
	public static ProjectServiceApi.ProjectUpdateResult triggerReanalysis(String projectId,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		try {
			SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
			// Validation gets a context carrying the reason PROJECT_REANALYSIS and access to
			// external credentials from the global credentials index.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.empty(),
					IndexLayer.of(serviceInfo.getStorageLayer()),
					(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class,
							null),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			ProjectValidationUtils.validateConnectorsInProject(projectId, serviceInfo.getStorageLayer(), context);

		} catch (ProjectConfigurationException e) {
			// A failed validation returns early, so the project is neither flagged nor scheduled;
			// the message carries the project ID and the cause.
			return new ProjectServiceApi.ProjectUpdateResult("Project " + projectId + ": " + e.getMessage(), false);
		}
		ProjectIndex index = serviceInfo.getStorageLayer().openGlobalIndex(ProjectIndex.class);
		// Looked up without alias resolution, so projectId must be the project's actual ID.
		ProjectInfo projectInfo = index.getProjectWithoutAliasResolution(projectId);
		projectInfo.setReanalyzing(true);
		// Writing the modified ProjectInfo back is what persists the reanalyzing flag.
		index.setProject(projectInfo);

		ProjectSchedulingFilter.resumeProjectIfPaused(projectId, serviceInfo.getGlobalStorageSystem());

		JobDescriptor job = new JobDescriptor(projectId, ReanalyzeProjectTrigger.class, null,
				"User triggered re-analysis.");
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getStorageLayer(), job);
		// Success here means the job was handed to the scheduler, not that the analysis has run.
		return new ProjectServiceApi.ProjectUpdateResult("success", true);
	}
}
