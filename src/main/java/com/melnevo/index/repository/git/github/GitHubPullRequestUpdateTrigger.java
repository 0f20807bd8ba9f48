/*
 * Supplies the GitHub-specific steps of the generic pull request update trigger: loading a pull
 * request through the GitHub API, reading its state, head commit and target branch, and creating
 * the annotation trigger for GitHub.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.io.IOException;

import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.PullRequestService;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Updates a GitHub pull request named by a web hook event and annotates it if its head commit is analyzed. */
public class GitHubPullRequestUpdateTrigger extends PullRequestUpdateTriggerBase<PullRequest> {

	/** {@inheritDoc} */
	@Override
	protected PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		// The client acts for the repository's installation, found through the global indexes;
		// failures while building it are raised as ServiceCallException, matching the throws
		// clause.
		GitHubClient client = new GitHubClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class, null)).createGitHubClient(
						globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
						globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null), ServiceCallException::new);
		try {
			// The GitHub service takes the pull request number as an int, so the long id is cast.
			return new PullRequestService(client).getPullRequest(RepositoryId.createFromId(repositoryName),
					(int) pullRequestId);
		} catch (IOException e) {
			// I/O failures of the API call are wrapped so that callers only see the declared
			// exception types.
			throw new ServiceCallException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isClosed(PullRequest pullRequest) {
		// Any state other than exactly "open" counts as closed, a null state included.
		return !"open".equals(pullRequest.getState());
	}

	/** {@inheritDoc} */
	@Override
	protected String getSourceHeadCommitSha1(PullRequest pullRequest) {
		return pullRequest.getHead().getSha();
	}

	/** {@inheritDoc} */
	@Override
	protected String getTargetBranch(PullRequest pullRequest) {
		// The base ref names the branch the pull request merges into.
		return pullRequest.getBase().getRef();
	}

	/** {@inheritDoc} */
	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new GitHubPullRequestAnnotationTrigger();
	}
}
