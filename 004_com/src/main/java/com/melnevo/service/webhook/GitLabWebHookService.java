/*
 * Receives GitLab webhook calls and schedules work for them. process accepts only POST, reads the
 * event name from the X-Gitlab-Event header and handles push hooks and merge request hooks; any
 * other event still gets a success result. A push schedules the commit hook triggers for the
 * repository, named by its HTTP clone URL. A merge request schedules merge request update triggers
 * for the project path and merge request iid.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CommitHookService;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Handles incoming push and merge request events from GitLab.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "gitlab-hook", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the GitLab server.")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		String event = getEventFromQuery(query, "X-Gitlab-Event");
		switch (event) {
		case "Push Hook":
			handlePushEvent(query.getContent());
			break;
		case "Merge Request Hook":
			handleMergeRequestEvent(query.getContent());
			break;
		default:
			break;
		}
		return createSuccessResult();
	}

	private void handlePushEvent(String content) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent;
		try {
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// Pushes are keyed by the repository's HTTP clone URL, while merge requests use the
		// project's namespace path. The two handlers therefore look up triggers by different
		// repository identifiers.
		CommitHookService.extractAndScheduleAffectedTriggers(pushEvent.repository.git_http_url,
				getServiceInfo().getStorageLayer(), null);
	}

	private void handleMergeRequestEvent(String content) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent;
		try {
			mergeRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabMergeRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// iid numbers merge requests within the project, which matches the path_with_namespace it
		// is paired with.
		schedulePullRequestUpdateTriggers(mergeRequestEvent.project.path_with_namespace,
				mergeRequestEvent.object_attributes.iid, GitLabMergeRequestUpdateTrigger.class);
	}

	/**
	 * Only the fields this service reads are declared, and they are set only by JSON parsing.
	 */
	private static class GitLabPushEvent {
		private GitLabRepository repository;
	}

	private static class GitLabRepository {
		private String git_http_url;
	}

	private static class GitLabMergeRequestEvent {
		private GitLabProject project;
		private GitLabObjectAttributes object_attributes;
	}

	private static class GitLabProject {
		private String path_with_namespace;
	}

	private static class GitLabObjectAttributes {
		private long iid;
	}
}
