/*
 * Reports the findings of a pull request to Bitbucket Cloud by posting a commit status on the
 * analysed revision. createCommitStatus opens the global storage system and builds a client helper
 * from the repository name, the installation index and the access token index. It then hands the
 * helper a status from getCommitStatus, which links to the delta perspective between the reference
 * and the current commit. getCommitStatus is static and takes the server option index as a
 * parameter, so the Bitbucket Server trigger reuses it. Inline comments are a deliberate no-op
 * here.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Report findings added in a pull request in Bitbucket Cloud. Each commit is voted with a commit status that links to
 * the delta perspective.
 */
public class BitbucketCloudPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	@Override
	protected void createCommitStatus(int addedFindingsForVoting, CommitDescriptor currentCommit,
									  CommitDescriptor referenceCommit,
									  MergeRequestIndex.MergeRequestInfo pullRequestInfo,
									  RepositoryLogEntry logEntry,
									  ConnectorConfiguration connector) throws StorageException {
		// The installation, access token and server option indexes all come from this one global
		// storage system.
		SchemaAwareStorageSystem openGlobalStorageSystem = storageLayer.openGlobalStorageSystem();
		// A new helper is built on every call; nothing is cached between commits.
		BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(getRepositoryName(connector),
				openGlobalStorageSystem
						.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				openGlobalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null));


		// A StorageException while building the status is not caught below, so it reaches the
		// caller and no status is posted.
		CommitStatus commitStatus = getCommitStatus(addedFindingsForVoting, referenceCommit, currentCommit,
				getProjectAlias(), openGlobalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null));
		// A failed post is only logged, so one unreachable Bitbucket call does not abort the rest
		// of the trigger run.
		try {
			clientHelper.postNewCommitStatus(commitStatus, logEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Generate the Resource for voting on a Bitbucket Commit.
	 */
	public static CommitStatus getCommitStatus(int addedFindingsForVoting,
											   CommitDescriptor referenceCommit, CommitDescriptor currentCommit,
											   String alias, ServerOptionIndex serverOptionIndex) throws StorageException {

		// The configured server base URL becomes the prefix of the link that the commit status
		// points to.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);

		String url = LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, referenceCommit, currentCommit,
				alias, true);

		// The status carries only the count of added findings and the delta link; how that count
		// maps to a status state is left to BitbucketUtils.
		return BitbucketUtils.buildCommitStatus(addedFindingsForVoting, url);
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindingsForVoting,
									 MergeRequestIndex.MergeRequestInfo pullRequestInfo,
									 CommitDescriptor currentCommit) {
		// Inline commenting is not supported for Bitbucket Cloud
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET;
	}
}
