/*
 * Binds a Bitbucket Server pull-request listing. Each PullRequest reads its data from two refs:
 * the target (toRef) and the source (fromRef). Each ref's repository reuses
 * InstallationRepository, so project keys and slugs come from that binding.
 */
package com.melnevo.core.authenticate.bitbucket.util;

/**
 * POJO for Bitbucket Pull Request response from the public Bitbucket Server API.
 *
 */
public class BitbucketServerPullRequest {

	public static class PullRequests {

		private PullRequest[] values;

		public PullRequest[] getValues() {
			return values;
		}
	}

	public static class PullRequest {

		private long id;
		private String state;
		private Branch toRef;
		private Branch fromRef;

		public String getLatestSourceCommit() {
			return fromRef.latestCommit;
		}

		/**
		 * Returns the display id of the target branch.
		 */
		public String getTargetBranchName() {
			return toRef.displayId;
		}

		public String getTargetProjectKey() {
			return toRef.repository.getProjectKey();
		}

		public String getSourceProjectKey() {
			return fromRef.repository.getProjectKey();
		}

		public String getRepoSlug() {
			// The slug is always taken from the target ref's repository, even when the source ref
			// belongs to another project.
			return toRef.repository.getSlug();
		}

		public long getId() {
			return id;
		}

		public String getState() {
			return state;
		}
	}

	private static class Branch {

		private BitbucketInstallationRepositories.InstallationRepository repository;
		private String displayId;
		private String latestCommit;
	}
}
