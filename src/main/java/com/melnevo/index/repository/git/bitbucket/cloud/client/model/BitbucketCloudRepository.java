package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Bitbucket Cloud repository as returned by the Bitbucket Cloud REST API.
 */
public class BitbucketCloudRepository {

	/** The UUID of the repository, in curly braces. */
	private String uuid;

	/** The slug of the repository, as used in URLs. */
	private String slug;

	/** The full name of the repository: workspace slug and repository slug separated by a slash. */
	@JsonProperty("full_name")
	private String fullName;

	/** The workspace of the repository. */
	private BitbucketCloudWorkspace workspace;

	/** Returns the UUID of the repository. */
	public String getUuid() {
		return uuid;
	}

	/** Returns the slug of the repository. */
	public String getSlug() {
		return slug;
	}

	/** Returns the full name of the repository. */
	public String getFullName() {
		return fullName;
	}

	/** Returns the workspace of the repository. */
	public BitbucketCloudWorkspace getWorkspace() {
		return workspace;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return fullName + " " + uuid;
	}
}
