package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

/**
 * A Bitbucket Cloud pull request as returned by the Bitbucket Cloud REST API.
 */
public class BitbucketCloudPullRequest {

	/** The states of a pull request. */
	public enum BitbucketCloudPullRequestStates {

		/** The pull request is open. */
		OPEN,

		/** The pull request was merged. */
		MERGED,

		/** The pull request was declined. */
		DECLINED,

		/** The pull request was superseded by another one. */
		SUPERSEDED
	}

	/** The id of the pull request within its repository. */
	private long id;

	/** The title of the pull request. */
	private String title;

	/** The description of the pull request. */
	private String description;

	/** The state of the pull request. */
	private BitbucketCloudPullRequestStates state;

	/** The source of the pull request: its branch and the commit at its tip. */
	private Endpoint source;

	/** The destination of the pull request: the branch it is merged into. */
	private Endpoint destination;

	/** Returns the id of the pull request within its repository. */
	public long getId() {
		return id;
	}

	/** Returns the title of the pull request. */
	public String getTitle() {
		return title;
	}

	/** Returns the description of the pull request. */
	public String getDescription() {
		return description;
	}

	/** Sets the description of the pull request. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the state of the pull request. */
	public BitbucketCloudPullRequestStates getState() {
		return state;
	}

	/** Returns the (possibly abbreviated) hash of the commit at the tip of the source branch. */
	public String getSourceCommitHash() {
		return source.commit.hash;
	}

	/** Returns the name of the source branch. */
	public String getSourceBranchName() {
		return source.branch.name;
	}

	/** Returns the name of the branch the pull request is merged into. */
	public String getDestinationBranchName() {
		return destination.branch.name;
	}

	/** One end of a pull request: a branch and the commit at its tip. */
	private static class Endpoint {

		/** The branch. */
		private Branch branch;

		/** The commit at the tip of the branch. */
		private Commit commit;
	}

	/** A branch, by name. */
	private static class Branch {

		/** The name of the branch. */
		private String name;
	}

	/** A commit, by hash. */
	private static class Commit {

		/** The hash of the commit. */
		private String hash;
	}
}
