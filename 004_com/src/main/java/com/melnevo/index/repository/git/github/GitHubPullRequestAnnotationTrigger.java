/*
 * Posts a commit status on a GitHub revision once it has been analyzed. The status is "success"
 * when no findings were added and "error" with a count otherwise. When a base URL is configured,
 * it links to the delta view between the analysis and target commits. createCommitStatus opens the
 * global GitHub installation, server option and access token indexes. It builds an authenticated
 * client through GitHubClientHelper and sends the status built by buildCommitStatus. Failures
 * while configuring or calling GitHub are only logged, but a StorageException from opening indexes
 * or reading options still reaches the caller.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.IOException;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CommitService;

/**
 * {@link PostRevisionAnalysisTriggerBase} that sets (partial) commit statuses for GitHub repositories after
 * commits have been analyzed.
 *
 */
public class GitHubPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	@Override
	protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {

		// The helper is created fresh for each call, so its lazy initialization (application
		// config, installation lookup) runs again for every status posted.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		GitHubClientHelper clientHelper = new GitHubClientHelper(getRepositoryName(connector),
				globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null));
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class, null);

		try {
			// Passing RepositoryException::new as the exception factory makes problems such as a
			// missing installation, a name without a slash or a malformed server URL surface as
			// RepositoryException, which the catch below logs.
			GitHubClient client = clientHelper
					.createGitHubClient(serverOptionIndex, accessTokenIndex, RepositoryException::new);
			CommitStatus status = buildCommitStatus(addedFindingsCountForVoting, analysisCommit, targetCommit,
					serverOptionIndex);
			// createFromId parses the full "owner/repo" name, and the status is attached to the
			// revision of the log entry.
			new CommitService(client).createStatus(RepositoryId.createFromId(clientHelper.repositoryName),
					repositoryLogEntry.getRevision(), status);
		} catch (IOException | RepositoryException | ServiceCallException e) {
			// Logging instead of rethrowing means a failed vote does not propagate out of this
			// method.
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	private CommitStatus buildCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, ServerOptionIndex serverOptionIndex) throws StorageException {
		CommitStatus status = new CommitStatus();
		// For example, 0 gives "success", 1 gives "error" with "...introduce 1 new finding", and 3
		// gives "...introduce 3 new findings".
		if (addedFindingsCountForVoting == 0) {
			status.setState("success");
			status.setDescription("No new findings introduced by this pull request");
		} else {
			status.setState("error");

			String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
			if (addedFindingsCountForVoting > 1) {
				description += "s";
			}
			status.setDescription(description);
		}

		// Without a configured base URL the status is still sent, just without a target link.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		if (baseUrl != null) {
			status.setTargetUrl(LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
					getProjectAlias(), true));
		}

		// GitHub keeps the latest status per context, so each new status replaces the previous
		// "melnevo" one on that revision.
		status.setContext("melnevo");

		return status;
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITHUB;
	}

	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// No debug logging
	}
}
