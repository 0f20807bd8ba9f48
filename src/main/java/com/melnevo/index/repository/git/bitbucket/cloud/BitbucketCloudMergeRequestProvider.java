/*
 * Adapts the pull requests of one Bitbucket Cloud repository to the platform-neutral merge request
 * model. getMergeRequests lists the open pull requests through the client and passes each through
 * convertToMergeRequest, which maps the four Bitbucket states onto open, merged or declined and
 * resolves the source commit to its full hash. getPlatformMergeRequest fetches a single pull
 * request by id. The repository name and client are fixed at construction and used by every call.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Reads the pull requests of a Bitbucket Cloud repository. */
public class BitbucketCloudMergeRequestProvider implements MergeRequestProvider<BitbucketCloudPullRequest> {

	/** The full name of the repository, "workspace/repository". */
	private final String repositoryName;

	/** The client of the repository's installation. */
	private final BitbucketCloudClient client;

	/** Constructor. */
	public BitbucketCloudMergeRequestProvider(String repositoryName, BitbucketCloudClient client) {
		this.repositoryName = repositoryName;
		this.client = client;
	}

	/** {@inheritDoc} */
	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public List<MergeRequest> getMergeRequests() throws StorageException, ServiceCallException {
		List<MergeRequest> mergeRequests = new ArrayList<>();
		try {
			for (BitbucketCloudPullRequest pullRequest : client.getAllOpenPullRequests(repositoryName)) {
				mergeRequests.add(convertToMergeRequest(pullRequest));
			}
		} catch (JsonSerializationException e) {
			// JSON failures while reading the listing are rethrown as ServiceCallException, so
			// callers handle them like any other failed service call.
			throw new ServiceCallException(e);
		}
		return mergeRequests;
	}

	/** {@inheritDoc} */
	@Override
	public BitbucketCloudPullRequest getPlatformMergeRequest(long id) throws StorageException, ServiceCallException {
		return client.getPullRequest(repositoryName, id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeRequestSupported(BitbucketCloudPullRequest pullRequest) {
		// There is no filter: every Bitbucket Cloud pull request is accepted.
		return true;
	}

	/** Converts the pull request; declined and superseded ones count as declined. */
	@Override
	public MergeRequest convertToMergeRequest(BitbucketCloudPullRequest pullRequest)
			throws StorageException, ServiceCallException {
		// Declined is the fallback, so DECLINED, SUPERSEDED and a null state all end up here; for
		// example, SUPERSEDED matches neither check below and stays DECLINED.
		EMergeRequestStatus status = EMergeRequestStatus.DECLINED;
		if (pullRequest.getState() == BitbucketCloudPullRequest.BitbucketCloudPullRequestStates.OPEN) {
			status = EMergeRequestStatus.OPEN;
		} else if (pullRequest.getState() == BitbucketCloudPullRequest.BitbucketCloudPullRequestStates.MERGED) {
			status = EMergeRequestStatus.MERGED;
		}
		// The pull request may carry an abbreviated source hash, so the client expands it here,
		// which costs one client call per converted pull request; the link is built from the
		// repository name and id alone.
		return new MergeRequest(new MergeRequestIdentifier(repositoryName, pullRequest.getId()), status,
				pullRequest.getTitle(), new SourceBranchAndCommit(pullRequest.getSourceBranchName(),
						client.getFullCommitHash(repositoryName, pullRequest.getSourceCommitHash())),
				pullRequest.getDestinationBranchName(),
				BitbucketCloudClient.getPullRequestUrl(repositoryName, pullRequest.getId()));
	}
}
