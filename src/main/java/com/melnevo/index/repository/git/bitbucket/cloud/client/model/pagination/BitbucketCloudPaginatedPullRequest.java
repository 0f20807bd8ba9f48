package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import java.util.List;

/**
 * A page of pull requests as returned by the Bitbucket Cloud REST API.
 */
public class BitbucketCloudPaginatedPullRequest implements BitbucketCloudPaginationReader.IPage<BitbucketCloudPullRequest> {

	/** The pull requests on this page. */
	private List<BitbucketCloudPullRequest> values;

	/** The URL of the next page, {@code null} on the last page. */
	private String next;

	/** {@inheritDoc} */
	@Override
	public List<BitbucketCloudPullRequest> getValues() {
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public String getNext() {
		return next;
	}
}
