package com.melnevo.core.authenticate.bitbucket.util;

/**
 * Build status of a commit as posted to Bitbucket (Cloud and Server use the same JSON shape). Serialized to JSON by
 * its field names.
 */
public class CommitStatus {

	/** State for a successful build. */
	public static final String STATE_SUCCESSFUL = "SUCCESSFUL";

	/** State for a failed build. */
	public static final String STATE_FAILED = "FAILED";

	/** State for a build that is still running. */
	public static final String STATE_IN_PROGRESS = "INPROGRESS";

	/** The state, one of the STATE_ constants. */
	private String state;

	/** Key that identifies the status among all statuses of the commit. */
	private String key;

	/** Short name of the status. */
	private String name;

	/** Link to the details. */
	private String url;

	/** Human-readable description. */
	private String description;

	/** Constructor. */
	public CommitStatus(String state, String key, String name, String url, String description) {
		this.state = state;
		this.key = key;
		this.name = name;
		this.url = url;
		this.description = description;
	}

	/** @see #state */
	public String getState() {
		return state;
	}

	/** @see #key */
	public String getKey() {
		return key;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #url */
	public String getUrl() {
		return url;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}
}
