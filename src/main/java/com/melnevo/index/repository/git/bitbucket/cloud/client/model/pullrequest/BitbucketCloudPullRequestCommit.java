package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

/**
 * A commit as returned by the Bitbucket Cloud REST API, reduced to its hash.
 */
public class BitbucketCloudPullRequestCommit {

	/** The full hash of the commit. */
	private String hash;

	/** Returns the full hash of the commit. */
	public String getHash() {
		return hash;
	}
}
