package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.PullRequestService;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Synchronizes the open GitHub pull requests of a repository into Melnevo. */
@ASolmeRioProcessor(description = "Synchronizes the open GitHub pull requests of a repository")
public class GitHubPullRequestSynchronizer extends PullRequestSynchronizerBase {

	/** The helper for the repository's installation. */
	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	/** The server options. */
	@ASolmeRioFieldParameter(parameter = ServerOptionIndex.INDEX_NAME, attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** The index of the installation access tokens. */
	@ASolmeRioFieldParameter(parameter = AccessTokenIndex.INDEX_NAME, attribute = "r-global")
	public AccessTokenIndex accessTokenIndex;

	/**
	 * Reassociates each open pull request from a branch of the repository itself (not of a fork) with its head
	 * commit and target branch.
	 */
	@Override
	public Void process() throws SolmeRioException {
		try {
			PullRequestService service = new PullRequestService(
					clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, RepositoryException::new));
			for (PullRequest pullRequest : service.getPullRequests(RepositoryId.createFromId(clientHelper.repositoryName),
					"open")) {
				if (pullRequest.getHead().getRepo() == null || !Objects.equals(pullRequest.getHead().getRepo().getId(),
						pullRequest.getBase().getRepo().getId())) {
					continue;
				}
				mergeRequestIndex.reassociateMergeRequest(pullRequest.getNumber(), pullRequest.getHead().getSha(),
						pullRequest.getBase().getRef());
			}
		} catch (IOException | ServiceCallException | RepositoryException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}
}
