package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import java.util.Objects;

/**
 * A Bitbucket Cloud workspace as returned by the Bitbucket Cloud REST API. Workspaces are identified by their UUID.
 */
public class BitbucketCloudWorkspace {

	/** The UUID of the workspace, in curly braces. */
	private String uuid;

	/** The slug of the workspace, as used in URLs. */
	private String slug;

	/** The display name of the workspace. */
	private String name;

	/** Returns the UUID of the workspace. */
	public String getUuid() {
		return uuid;
	}

	/** Returns the slug of the workspace. */
	public String getSlug() {
		return slug;
	}

	/** Returns the display name of the workspace. */
	public String getName() {
		return name;
	}

	/** Workspaces are equal if their UUIDs are equal. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof BitbucketCloudWorkspace)) {
			return false;
		}
		return Objects.equals(uuid, ((BitbucketCloudWorkspace) other).uuid);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return slug + " " + uuid;
	}
}
