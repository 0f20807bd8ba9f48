package com.melnevo.core.authenticate.bitbucket.util;

/**
 * POJO for Bitbucket Pull Request response from the public Bitbucket API and
 * webhook events.
 *
 */
public class BitbucketPullRequest {

	/** Pull request part from the request: /pullrequests/page-values/ */
	public static class PullRequests {

		private PullRequest[] values;

		public PullRequest[] getValues() {
			return values;
		}
	}

	/**
	 * Updated pull request binding for incoming events from Bitbucket webhook updates.
	 */
	public static class UpdatedPullRequestData {

		/**
		 * Webhook payloads nest the pull request and repository under a "data" key.
		 */
		private UpdatedPullRequest data;

		public UpdatedPullRequest getData() {
			return data;
		}

		public String getRepositoryFullName() {
			return data.repository.getFullName();
		}

		public PullRequest getPullrequest() {
			return data.pullrequest;
		}
	}

	/**
	 * Inner payload of a webhook event. It holds the pull request and the repository it belongs
	 * to.
	 */
	public static class UpdatedPullRequest {

		private PullRequest pullrequest;
		private Repository repository;

		public String getRepositoryFullName() {
			return repository.getFullName();
		}

		public PullRequest getPullrequest() {
			return pullrequest;
		}
	}

	/**
	 * Actual pull request binding.
	 */
	public static class PullRequest {

		private long id;
		private Source source;
		private Destination destination;
		private String state;

		public long getId() {
			return id;
		}

		public String getState() {
			return state;
		}

		public Source getSource() {
			return source;
		}

		public Destination getDestination() {
			return destination;
		}

		/**
		 * Requires destination and its branch to be present in the payload.
		 */
		public String getTargetBranchName() {
			return destination.getBranch().getName();
		}

		/**
		 * Hash of the commit at the tip of the source branch.
		 */
		public String getHeadCommitHash() {
			return source.getCommit().getHash();
		}
	}

	private static class Destination {

		private Branch branch;

		public Branch getBranch() {
			return branch;
		}
	}

	private static class Branch {
		private String name;

		public String getName() {
			return name;
		}
	}

	private static class Source {

		private Commit commit;

		public Commit getCommit() {
			return commit;
		}
	}

	public static class Commit {

		private String hash;

		public String getHash() {
			return hash;
		}
	}

	/**
	 * Binding for Bitbucket repository object in webhook event payloads.
	 */
	private static class Repository {

		/**
		 * Field name matches the payload key, so it must not be renamed to camel case.
		 */
		private String full_name;

		public String getFullName() {
			return full_name;
		}
	}
}
