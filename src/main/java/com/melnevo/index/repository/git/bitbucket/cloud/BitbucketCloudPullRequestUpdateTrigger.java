package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Updates a Bitbucket Cloud pull request named by a web hook event and annotates it if its head commit is analyzed. */
public class BitbucketCloudPullRequestUpdateTrigger extends PullRequestUpdateTriggerBase<BitbucketCloudPullRequest> {

	/** The client of the last fetched pull request, which resolves its abbreviated head commit hash. */
	private BitbucketCloudClient client;

	/** The repository of the last fetched pull request. */
	private String repositoryName;

	/** {@inheritDoc} */
	@Override
	protected BitbucketCloudPullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		this.repositoryName = repositoryName;
		client = new BitbucketCloudClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null)).createClient();
		return client.getPullRequest(repositoryName, pullRequestId);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isClosed(BitbucketCloudPullRequest pullRequest) {
		return pullRequest.getState() != BitbucketCloudPullRequest.BitbucketCloudPullRequestStates.OPEN;
	}

	/** {@inheritDoc} */
	@Override
	protected String getSourceHeadCommitSha1(BitbucketCloudPullRequest pullRequest)
			throws StorageException, ServiceCallException {
		return client.getFullCommitHash(repositoryName, pullRequest.getSourceCommitHash());
	}

	/** {@inheritDoc} */
	@Override
	protected String getTargetBranch(BitbucketCloudPullRequest pullRequest) {
		return pullRequest.getDestinationBranchName();
	}

	/** {@inheritDoc} */
	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new BitbucketCloudPullRequestAnnotationTrigger();
	}
}
