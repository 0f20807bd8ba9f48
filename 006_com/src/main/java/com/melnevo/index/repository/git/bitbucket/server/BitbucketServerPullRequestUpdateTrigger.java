/*
 * Runs a job that refreshes Bitbucket Server pull requests known to the project. The job parameter
 * holds the repository name, a pull request id and a source branch ref, separated by #:#. A real
 * id updates that one pull request. Long.MIN_VALUE as the id fetches all open pull requests of the
 * branch and re-associates each one with the project. Credentials come from the project's
 * Bitbucket Server connector whose repository name matches. The overrides at the end tell the base
 * class how to read the state, head commit and target branch of a fetched pull request, and which
 * annotation trigger to use.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Updates Bitbucket Server pull requests. If the job names a pull request, that pull request is updated; otherwise all
 * open pull requests of the given source branch are re-associated.
 */
public class BitbucketServerPullRequestUpdateTrigger
		extends PullRequestUpdateTriggerBase<BitbucketServerPullRequest.PullRequest> {

	/**
	 * Only this exact state string counts as open; see isClosed.
	 */
	private static final String OPEN_STATE = "OPEN";

	@Override
	public void execute() throws StorageException {
		// A limit of 3 keeps any further separators inside the branch ref:
		// "proj/repo#:#42#:#refs/heads/x" splits into "proj/repo", "42" and "refs/heads/x".
		String[] parameters = jobDescriptor.getParameter().split("#:#", 3);
		try {
			String repositoryName = parameters[0];
			// Long.MIN_VALUE acts as the marker for no specific pull request; any other parsed
			// value is treated as a real id.
			long pullRequestId = Long.parseLong(parameters[1]);
			if (pullRequestId != Long.MIN_VALUE) {
				updatePullRequest(repositoryName, pullRequestId);
				return;
			}

			// No pull request ID given: handle all open pull requests of the source branch.
			String sourceBranchRefId = parameters[2];

			// Global storage holds the credentials, and project storage holds the merge request
			// index and the connector configuration.
			SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
			SchemaAwareStorageSystem projectStorageSystem = storageLayer
					.openProjectStorageSystem(jobDescriptor.getProjectName());
			// The same merge request index is used for every re-associated pull request in the
			// loop below.
			MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
			ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
					repositoryName);
			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);
			List<BitbucketServerPullRequest.PullRequest> pullRequests = client
					.getOpenPullRequestsForSourceBranch(repositoryName, sourceBranchRefId);
			// An empty result means no open pull request uses this source branch, and nothing is
			// changed.
			for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
				reassociatePullRequest(pullRequest, pullRequest.getId(), mergeRequestIndex,
						projectStorageSystem);
			}

		} catch (NumberFormatException | ServiceCallException e) {
			// A non-numeric id or a failed service call is logged and the job ends quietly; a
			// StorageException is not caught and reaches the caller.
			getLogger().error(e.getMessage(), e);
		}
	}

	@Override
	protected BitbucketServerPullRequest.PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
										   SchemaAwareStorageSystem projectStorageSystem, String repositoryName,
										   long pullRequestId) throws StorageException, ServiceCallException {
		// A new client is built on each fetch, using the credentials of the matching connector.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
		return client.getPullRequest(pullRequestId, repositoryName);
	}

	private static ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
														  SchemaAwareStorageSystem projectStorageSystem,
														  String repositoryName)
			throws StorageException, ServiceCallException {
		// Only connectors named as Bitbucket Server in the project configuration are candidates.
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors = metaIndex
				.getValue(ProjectConfiguration.class)
				.getConnectorsByName(ERepositoryConnector.BITBUCKET_SERVER.getReadableName());

		String expectedRepositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
		// Matching ignores case and compares against the sanitized name; if several connectors
		// match, findAny returns any one of them.
		Optional<ConnectorConfiguration> configuration = connectors.stream()
				.filter(con -> expectedRepositoryName.equalsIgnoreCase(con.getOptionValue("Repository name"))).findAny();
		if (!configuration.isPresent()) {
			// The message lists every configured repository name in quotes, for example 'a/b',
			// 'c/d'; with no connectors the list part reads ''.
			throw new ServiceCallException(
					"Failed to extract " + ERepositoryConnector.BITBUCKET_SERVER.getReadableName()
							+ " connector for repository " + repositoryName + ". Tried to find '" + expectedRepositoryName
							+ "', but only found " + connectors.stream()
							.map(con -> con.getOptionValue("Repository name"))
							.collect(Collectors.joining("', '", "'", "'")));
		}

		return GitLabMergeRequestUpdateTrigger.extractCredentials(configuration.get(), globalStorageSystem);
	}

	@Override
	protected boolean isClosed(BitbucketServerPullRequest.PullRequest pullRequest) {
		// Any state other than exactly OPEN counts as closed, including a null state.
		return !OPEN_STATE.equals(pullRequest.getState());
	}

	@Override
	protected String getSourceHeadCommitSha1(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getLatestSourceCommit();
	}

	@Override
	protected String getTargetBranch(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getTargetBranchName();
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		// A fresh annotation trigger is returned on each call, so its lazily built client is never
		// shared between calls.
		return new BitbucketServerPullRequestAnnotationTrigger();
	}
}
