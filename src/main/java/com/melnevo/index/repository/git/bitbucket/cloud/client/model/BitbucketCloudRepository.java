package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories.InstallationRepository;

/**
 * A Bitbucket Cloud repository as returned by the Bitbucket Cloud REST API. The
 * slug, clone links and project are read by the {@link InstallationRepository}
 * base class.
 */
public class BitbucketCloudRepository extends InstallationRepository {

	/** The UUID of the repository, in curly braces. */
	private String uuid;

	/** The full name of the repository: workspace slug and repository slug separated by a slash. */
	@JsonProperty("full_name")
	private String fullName;

	/** The workspace of the repository. */
	private BitbucketCloudWorkspace workspace;

	/** Returns the UUID of the repository. */
	public String getUuid() {
		return uuid;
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
