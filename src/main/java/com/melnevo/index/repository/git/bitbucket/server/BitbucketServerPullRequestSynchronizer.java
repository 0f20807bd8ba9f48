package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Synchronizes the open Bitbucket Server pull requests of a repository into Melnevo. */
@ASolmeRioProcessor(description = "Synchronizes the open Bitbucket Server pull requests of a repository")
public class BitbucketServerPullRequestSynchronizer extends PullRequestSynchronizerBase {

	/** Name of the repository, "project/repos/repository". */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** The account identifier. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/**
	 * Reassociates each open pull request from a branch of the repository's own project with its head commit and
	 * target branch.
	 */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);
			for (BitbucketServerPullRequest.PullRequest pullRequest : client.getOpenPullRequests(repositoryName)) {
				if (!pullRequest.getSourceProjectKey().equals(pullRequest.getTargetProjectKey())) {
					continue;
				}
				mergeRequestIndex.reassociateMergeRequest(pullRequest.getId(), pullRequest.getLatestSourceCommit(),
						pullRequest.getTargetBranchName());
			}
		} catch (ServiceCallException | RepositoryException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}
}
