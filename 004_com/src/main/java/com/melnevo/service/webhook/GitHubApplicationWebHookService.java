/*
 * Receives GitHub App webhook calls and turns them into index updates and scheduled triggers.
 * process accepts only POST, takes the event name from the X-GitHub-Event header and answers ping
 * at once. For any other event it loads the application description and verifies the HMAC
 * signature before the payload is parsed. processEvent then routes installation events to the
 * installation index, pull request events to pull request update triggers and push events to
 * commit hook triggers, and acknowledges every other event with a plain ok.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubPullRequestUpdateTrigger;

import java.util.Set;

import org.apache.commons.codec.digest.HmacUtils;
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
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * SolmeRio service for handling requests from the Melnevo GitHub App server.
 */
@ASolmeRioService(id = "github-hook", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "See the GitHub API for details: https://developer.github.com/webhooks/")
@ASolmeRioAnonymousService
public class GitHubApplicationWebHookService extends GitHubServiceBase {

	// Pull request actions outside this set, for example labeled or assigned, are acknowledged
	// without scheduling anything.
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils
			.asHashSet("synchronize", "edited", "opened", "reopened", "closed");

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		String event = getEvent(query);

		// Ping is answered before the description is opened and before the signature check, so it
		// succeeds whatever signature it carries.
		if (event.equals("ping")) {
			return ok();
		}

		GitHubApplicationDescription description = openApplicationDescription();

		checkSignature(query, description);

		// A SolmeRioException from parsing or index access becomes a bad request that keeps its
		// message.
		try {
			return processEvent(event, query.getContent());
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	private static String getEvent(HttpQuery query) throws BadRequestException {
		String event = query.getXHeader("X-GitHub-Event");
		// Without an event name nothing can be routed, so the request is rejected here.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		return event;
	}

	private void checkSignature(HttpQuery query, GitHubApplicationDescription description) throws ServiceException {
		// When no webhook secret is configured, signatures are not checked and every request goes
		// on to processing.
		if (StringUtils.isEmpty(description.webhookSecret)) {
			return;
		}
		String signature = query.getXHeader("X-Hub-Signature");
		if (StringUtils.isEmpty(signature)) {
			getLogger().error("Received GitHub request without signature: " + getEvent(query));
			throw new BadRequestException("Missing signature!");
		}

		// The expected header is sha1= followed by the lowercase hex HMAC-SHA1 of the body, keyed
		// with the secret. The body is trimmed first, so whitespace at its ends does not change
		// the value.
		String sha1 = "sha1=" + HmacUtils.hmacSha1Hex(description.webhookSecret, query.getContent().trim());
		// The comparison is exact, so a header in upper-case hex or with another prefix fails.
		if (!sha1.equals(signature)) {
			getLogger().error("Received GitHub request with invalie signature: " + getEvent(query));
			throw new BadRequestException("Invalid signature!");
		}
	}

	private HttpResult processEvent(String event, String payload) throws SolmeRioException {
		switch (event) {
		case "installation":
			return handleInstallationEvent(payload);
		case "pull_request":
			return handlePullRequestEvent(payload);
		case "push":
			return handlePushEvent(payload);
		default:
			return ok();
		}
	}

	private static HttpResult ok() {
		return new HttpResult(EMimeType.PLAIN, "ok");
	}

	private HttpResult handleInstallationEvent(String payload) throws SolmeRioException {
		InstallationEventPayload installationPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				InstallationEventPayload.class);
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class, null);

		// A created action maps the account name to the installation id, and a deleted action
		// removes the entry by account name alone. Other installation actions leave the index
		// unchanged.
		switch (installationPayload.action) {
		case "created":
			installationIndex.addInstallation(installationPayload.installation.getAccountName(),
					installationPayload.installation.getId());
			break;
		case "deleted":
			installationIndex.removeInstallation(installationPayload.installation.getAccountName());
			break;
		default:
			break;
		}
		return ok();
	}

	private HttpResult handlePullRequestEvent(String payload) throws SolmeRioException {
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PullRequestEventPayload.class);
		// number is taken from the top level of the payload and identifies the pull request within
		// the repository named by full_name.
		if (RELEVANT_PULL_REQUEST_ACTIONS.contains(pullRequestPayload.action)) {
			schedulePullRequestUpdateTriggers(pullRequestPayload.repository.full_name, pullRequestPayload.number,
					GitHubPullRequestUpdateTrigger.class);
		}
		return ok();
	}

	private HttpResult handlePushEvent(String payload) throws SolmeRioException {
		PushEventPayload pushPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload, PushEventPayload.class);
		// full_name has the owner/name form, for example octo/app, and serves as the repository
		// key for the commit hook triggers.
		String githubRepository = pushPayload.repository.full_name;
		CommitHookService.extractAndScheduleAffectedTriggers(githubRepository,
				this.getServiceInfo().getStorageLayer(), null);
		return ok();
	}

	// These payload classes are set only by JSON parsing. Their field names, such as full_name,
	// follow the keys of the GitHub payload.
	private static class InstallationEventPayload {
		private String action;
		private GithubMachineManClient.Installation installation;
	}

	private static class PullRequestEventPayload {
		private String action;
		private long number;
		private RepositoryPayload repository;
	}

	private static class PushEventPayload {
		private RepositoryPayload repository;
	}

	private static class RepositoryPayload {
		private String full_name;
	}
}
