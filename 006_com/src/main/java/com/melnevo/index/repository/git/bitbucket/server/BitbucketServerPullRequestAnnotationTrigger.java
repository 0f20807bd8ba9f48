/*
 * Reports pull request findings to Bitbucket Server in three ways: a commit status on the analysed
 * revision, a findings badge in the pull request description, and inline comments on changed
 * lines. openIndexes caches the server option index, and both createCommitStatus and
 * addInlineComments read it, so they depend on openIndexes having run first. A client is built
 * lazily from the connector's credentials, kept in a field and shared by both methods. The badge
 * sits between two Markdown comment markers so later runs replace only that section. Inline
 * comments from earlier runs are found by their text prefixes and deleted before new ones are
 * posted.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudPullRequestAnnotationTrigger;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Report findings added in a pull request in Bitbucket Server. Each commit is voted, the pull request description gets
 * a findings badge and the findings are added inline in the code.
 */
public class BitbucketServerPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Marks the start of the Melnevo section in the pull request description.
	 */
	private static final String MARKER_START = "[//]: # (Melnevo start)";
	/**
	 * Marks the end of the Melnevo section in the pull request description.
	 */
	private static final String MARKER_END = "[//]: # (Melnevo end)";

	/**
	 * Stays null until openIndexes runs; every base URL lookup in this class reads it.
	 */
	private ServerOptionIndex serverOptionIndex;
	/**
	 * Created on first use by initializeClient and reused for all later calls on this instance.
	 */
	private BitbucketServerClient client;

	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The base class indexes are opened first, then the global server options are added on
		// top.
		super.openIndexes(schedulingCommit);
		SchemaAwareStorageSystem openGlobalStorageSystem = storageLayer.openGlobalStorageSystem();
		serverOptionIndex = openGlobalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int numberOfAddedFindings,
	                                  int numberOfFindingsInChangedLines, int numberOfRemovedFindings,
	                                  CommitDescriptor referenceCommit, CommitDescriptor currentCommit,
	                                  MergeRequestIndex.MergeRequestInfo pullRequestInfo,
	                                  RepositoryLogEntry logEntry,
	                                  ConnectorConfiguration connector) throws StorageException, ServiceCallException {
		// The client must exist before the status post, the pull request fetch and the description
		// update below.
		initializeClient(connector);

		CommitStatus commitStatus = BitbucketCloudPullRequestAnnotationTrigger.getCommitStatus(addedFindingsForVoting,
				referenceCommit, currentCommit, getProjectAlias(), serverOptionIndex);
		// A failed status post is logged and the description update still runs.
		try {
			client.postNewCommitStatus(commitStatus, logEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}

		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// Turns the connector repository name into the project/repos/repo form used in Bitbucket
		// Server paths, replacing only the first slash and lowercasing: "PROJ/MyRepo" becomes
		// "proj/repos/myrepo".
		String repositoryName = getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
		String description = buildPullRequestFindingsBadgeAsMarkdown(baseUrl, getProjectAlias(), numberOfAddedFindings,
				numberOfFindingsInChangedLines, numberOfRemovedFindings, referenceCommit, currentCommit);

		// The pull request is read fresh so its current description, version and reviewers can be
		// sent back with the update.
		BitbucketServerPullRequest.PullRequest pullRequest = client.getPullRequest(pullRequestInfo.getId(),
				repositoryName);
		// updateDescription receives the existing description, the new badge and both markers, and
		// writes the result through this callback, which keeps the version and reviewers exactly
		// as fetched above.
		updateDescription(pullRequest.getDescription(), description, MARKER_START, MARKER_END,
				newDescription -> client.putPullRequestDescription(repositoryName, pullRequestInfo.getId(),
						pullRequest.getVersion(), newDescription, pullRequest.getReviewers()));
	}

	private void initializeClient(ConnectorConfiguration connector) throws StorageException, ServiceCallException {
		// Repeated calls are cheap once the client is set; credentials are read only the first
		// time.
		if (client != null) {
			return;
		}

		// Credentials come from the connector configuration and the global storage system through
		// the shared GitLab helper.
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				storageLayer.openGlobalStorageSystem());
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindingsForVoting,
	                                 MergeRequestIndex.MergeRequestInfo pullRequestInfo,
	                                 CommitDescriptor currentCommit)
			throws StorageException, ServiceCallException {
		// A storage failure while building the client is logged and inline commenting is skipped;
		// a ServiceCallException is not caught here and still propagates.
		try {
			initializeClient(connector);
		} catch (StorageException e) {
			getLogger().error("Could not initialize Bitbucket client " + e.getMessage(), e);
			return;
		}
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		String projectAlias = getProjectAlias();
		String repositoryName = getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
		// The changed paths drive both the cleanup of old comments and the mapping of findings to
		// lines.
		BitbucketPullRequestChanges.PullRequestChanges changes = client.getPullRequestChanges(repositoryName,
				pullRequestInfo.getId());
		// Earlier Melnevo comments on every changed path are removed before posting. Without
		// this, repeated runs would add duplicate comments.
		deleteExistingPullRequestComments(changes.getValues(), repositoryName, pullRequestInfo);

		// The diff is fetched after the cleanup and is used with the changes to place each finding
		// on a line.
		BitbucketPullRequestDiffs.PullRequestDiffs diff = client.getPullRequestDiff(repositoryName,
				pullRequestInfo.getId());
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
				.createInlineCommentsFromFindings(changes, addedFindingsForVoting, currentCommit, diff, baseUrl,
						projectAlias);

		// Each comment is posted on its own, so one failed post is logged and the rest are still
		// attempted.
		for (BitbucketServerPullRequestComment.PullRequestInlineComment comment : commentsToBeAdded) {
			try {
				client.postPullRequestComment(repositoryName, pullRequestInfo.getId(), comment);
			} catch (UnsupportedEncodingException | ServiceCallException e) {
				getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Sends one request per changed path to list its comments, then one delete per matching
	 * comment; paths without Melnevo comments cost only the listing request.
	 */
	private void deleteExistingPullRequestComments(List<BitbucketPullRequestChanges.DiffPath> diffChangedPaths,
	                                               String repositoryName,
	                                               MergeRequestIndex.MergeRequestInfo pullRequestInfo)
			throws ServiceCallException {
		for (BitbucketPullRequestChanges.DiffPath diffPath : diffChangedPaths) {
			List<BitbucketServerPullRequestComment.PullRequestComment> pullRequestComments = client
					.getPullRequestCommentsForPath(repositoryName, pullRequestInfo.getId(), diffPath.getPath());
			// Only comments posted by Melnevo start with these prefixes
			pullRequestComments = CollectionUtils.filter(pullRequestComments, comment ->
					StringUtils.startsWithOneOf(comment.getText(), new String[]{":no_entry: ", ":warning: "}));
			// Each delete sends the comment's id and version as read from the listing just above.
			for (BitbucketServerPullRequestComment.PullRequestComment comment : pullRequestComments) {
				client.deletePullRequestComment(repositoryName, pullRequestInfo.getId(), comment.getId(),
						comment.getVersion());
			}
		}
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies this trigger as the Bitbucket Server connector type.
		return ERepositoryConnector.BITBUCKET_SERVER;
	}
}
