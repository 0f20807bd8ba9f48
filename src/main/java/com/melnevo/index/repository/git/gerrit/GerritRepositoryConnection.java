package com.melnevo.index.repository.git.gerrit;

/**
 * The connection to a Git repository served by Gerrit. Gerrit changes are analyzed on branches of their own, named
 * "gerrit-" followed by the change id (e.g. "gerrit-1234").
 */
public class GerritRepositoryConnection {

	/** The prefix of the names of the branches that hold Gerrit changes. */
	private static final String GERRIT_BRANCH_PREFIX = "gerrit-";

	/** Returns whether the given branch holds a Gerrit change, i.e. is named "gerrit-" and a change id. */
	public static boolean isGerritBranch(String branchName) {
		return branchName != null && branchName.length() > GERRIT_BRANCH_PREFIX.length()
				&& branchName.startsWith(GERRIT_BRANCH_PREFIX);
	}
}
