package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes the GitLab merge requests of a certain repository into Melnevo. */
@ASolmeRioProcessor
public class GitLabMergeRequestSynchronizer extends PullRequestSynchronizerBase {

	/** Name of the GitLab repository. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;
	/** The account identifier. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/**
	 * Reassociates each open, same-project merge request with its current head commit and target
	 * branch. Returns null because the result type is Void.
	 */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			GitLabClient client = new GitLabClient(credentials.uri, credentials.password);

			List<GitLabClient.GitLabMergeRequest> mergeRequests = client.listOpenMergeRequests(repositoryName);

			for (GitLabClient.GitLabMergeRequest mergeRequest : mergeRequests) {
				// Differing source and target project ids mean the merge request comes from a
				// fork.
				if (isCrossRepositoryMergeRequest(mergeRequest)) {
					// Cross-repository merge requests are not synchronized
					continue;
				}

				// Both values are needed for reassociation. Null or empty ones skip only this
				// merge request, with a warning, rather than failing the whole run.
				if (StringUtils.isEmpty(mergeRequest.sha) || StringUtils.isEmpty(mergeRequest.target_branch)) {
					// Merge requests with missing data are skipped
					getLogger().warn("Skipping merge request " + mergeRequest.iid + " because it is incomplete: " + mergeRequest.toString());
					continue;
				}

				mergeRequestIndex.reassociateMergeRequest(mergeRequest.iid, mergeRequest.sha, mergeRequest.target_branch);
			}
		} catch (ServiceCallException | RepositoryException e) {
			// Both failure kinds are rethrown as SolmeRioException, the only checked exception
			// process() declares.
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Checks whether the given merge request originates from a different repository, i.e. is a cross-repository merge
	 * request. */
	private static boolean isCrossRepositoryMergeRequest(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.source_project_id != mergeRequest.target_project_id;
	}
}
