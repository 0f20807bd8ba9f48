/*
 * Receives webhook calls from a Bitbucket on-premise server and turns them into scheduled work.
 * process accepts only POST, reads the event name from the X-Event-Key header, sends ref changes
 * to the push handler and five pull request events to the pull request handler, and acknowledges
 * any other event without action. Both handlers parse the JSON body into the nested classes below.
 * Both build the same lowercase project/repos/slug name, so triggers for pushes and pull requests
 * of one repository are keyed alike.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestUpdateTrigger;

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
 * Melnevo Hook for events from the Bitbucket on-premise server.
 */
@ASolmeRioService(id = "bitbucket-server-hook", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the Bitbucket on-premise server.")
@ASolmeRioAnonymousService
public class BitbucketServerWebHookService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		String event = getEventFromQuery(query, "X-Event-Key");
		switch (event) {
		case "repo:refs_changed":
			handleRepoPushEvent(query.getContent());
			break;
		case "pr:opened":
		case "pr:modified":
		case "pr:merged":
		case "pr:declined":
		case "pr:deleted":
			handlePullRequestEvent(query.getContent());
			break;
		default:
			break;
		}
		// Unknown events also reach this line, so they are answered with success rather than an
		// error.
		return createSuccessResult();
	}

	private void handlePullRequestEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPullRequestEvent pullRequestPayload;
		try {
			pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload, BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// The name comes from the target side of the pull request. For project key PRJ and slug
		// My-Repo it becomes prj/repos/my-repo, the same form the push handler builds.
		String repositoryFullName = (pullRequestPayload.pullRequest.getTargetProjectKey() + "/repos/"
				+ pullRequestPayload.pullRequest.getRepoSlug()).toLowerCase();
		schedulePullRequestUpdateTriggers(repositoryFullName, pullRequestPayload.pullRequest.getId(),
				BitbucketServerPullRequestUpdateTrigger.class);
	}

	private void handleRepoPushEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPushEvent pushPayload;
		try {
			pushPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload, BitbucketPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		String repositoryFullName = (pushPayload.repository.getProjectKey() + "/repos/"
				+ pushPayload.repository.getSlug()).toLowerCase();

		// Each changed ref is scheduled on its own, with Long.MIN_VALUE in the pull request id
		// position and the ref id passed alongside.
		for (PushChangeDetails change : pushPayload.changes) {
			schedulePullRequestUpdateTriggers(repositoryFullName, Long.MIN_VALUE, change.refId,
					BitbucketServerPullRequestUpdateTrigger.class);
		}

		// After the ref-specific scheduling, the repository-wide commit hook triggers are
		// scheduled once for the whole push.
		CommitHookService.extractAndScheduleAffectedTriggers(repositoryFullName,
				this.getServiceInfo().getStorageLayer(), null);
	}

	/**
	 * These private payload classes are set only by JSON parsing and read only inside this
	 * service.
	 */
	private static class BitbucketPushEvent {
		private BitbucketInstallationRepositories.InstallationRepository repository;
		private PushChangeDetails[] changes;
	}

	private static class PushChangeDetails {
		private String refId;
	}

	private static class BitbucketPullRequestEvent {
		private BitbucketServerPullRequest.PullRequest pullRequest;
	}
}
