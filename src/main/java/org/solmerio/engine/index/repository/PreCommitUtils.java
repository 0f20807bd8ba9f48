package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Utilities for precommit analysis. Each user has an own precommit branch, whose name is the {@link #PREFIX} followed
 * by the user name. Uploaded changes are analyzed on that branch by the precommit change retriever.
 */
public class PreCommitUtils {

	/** Prefix of the names of precommit branches. */
	private static final String PREFIX = "__precommit__";

	/** Name of the trigger that retrieves the uploaded precommit changes (triggers are named by simple class name). */
	private static final String PRECOMMIT_CHANGE_RETRIEVER_NAME = "PreCommitUploadChangeRetriever";

	/** Returns the name of the precommit branch of the given user. */
	public static String createPrecommitBranchName(String userName) {
		return PREFIX + userName;
	}

	/** Returns whether the given branch is a precommit branch. */
	public static boolean isPrecommitBranch(String branchName) {
		return branchName != null && branchName.startsWith(PREFIX);
	}

	/** Returns whether the given commit (may be {@code null}) is on a precommit branch. */
	public static boolean isPrecommitCommit(CommitDescriptor commit) {
		return commit != null && isPrecommitBranch(commit.getBranchName());
	}

	/** Returns whether the given job runs for a commit on a precommit branch. */
	public static boolean isPrecommitJob(JobDescriptor job) {
		return isPrecommitCommit(job.getSchedulingCommit());
	}

	/** Returns whether the trigger with the given name is the precommit change retriever. */
	public static boolean isPrecommitChangeRetriever(String triggerName) {
		return PRECOMMIT_CHANGE_RETRIEVER_NAME.equals(triggerName);
	}
}
