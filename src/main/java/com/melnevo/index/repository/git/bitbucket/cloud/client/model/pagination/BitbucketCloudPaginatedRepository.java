package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination;

import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

import java.util.List;

/**
 * A page of repositories as returned by the Bitbucket Cloud REST API.
 */
public class BitbucketCloudPaginatedRepository implements BitbucketCloudPaginationReader.IPage<BitbucketCloudRepository> {

	/** The repositories on this page. */
	private List<BitbucketCloudRepository> values;

	/** The URL of the next page, {@code null} on the last page. */
	private String next;

	/** {@inheritDoc} */
	@Override
	public List<BitbucketCloudRepository> getValues() {
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public String getNext() {
		return next;
	}
}
