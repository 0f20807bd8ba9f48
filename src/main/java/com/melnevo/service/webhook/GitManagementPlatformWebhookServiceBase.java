package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the services that receive the web hook events of code collaboration platforms (GitHub, GitLab,
 * Bitbucket): schedules the pull request update trigger in every project with a connector for the repository.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends SolmeRioServiceBase {

	/** Returns the event named in the given header of the query; a missing event is a bad request. */
	protected static String getEventFromQuery(HttpQuery query, String headerName) throws BadRequestException {
		String event = query.getXHeader(headerName);
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header " + headerName + " missing!");
		}
		return event;
	}

	/** Schedules the given update trigger for the given pull request in every project that has the repository. */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId,
			Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
		schedulePullRequestUpdateTriggers(repositoryName, pullRequestId, null, triggerClass);
	}

	/**
	 * Schedules the given update trigger for the given pull request (and optional source branch reference) in every
	 * project with a connector whose repository name is the given one. Nothing is scheduled for a repository that no
	 * project knows.
	 */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId, String refId,
			Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
		String parameter = PullRequestUpdateTriggerBase.buildParameter(repositoryName, pullRequestId, refId);
		StorageLayer storageLayer = getServiceInfo().getStorageLayer();
		for (ProjectInfo projectInfo : openGlobalIndex(ProjectIndex.class, null).getAllEntries()
				.extractSecondList()) {
			if (!projectInfo.isDeletingOrReanalyzing()
					&& hasRepository(storageLayer, projectInfo.getId(), repositoryName)) {
				SchedulerCommunicator.scheduleExternalJob(storageLayer, new JobDescriptor(projectInfo.getId(),
						triggerClass, null, parameter, "Web hook event for pull request " + pullRequestId));
			}
		}
	}

	/** Returns whether the project has a connector with the given repository name. */
	private static boolean hasRepository(StorageLayer storageLayer, String projectId, String repositoryName)
			throws StorageException {
		ProjectConfiguration configuration = storageLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return false;
		}
		String expectedName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			String name = connector.getOptionValue("Repository name");
			if (name != null && expectedName.equalsIgnoreCase(MergeRequestIndex.sanitizeRepositoryName(name))) {
				return true;
			}
		}
		return false;
	}
}
