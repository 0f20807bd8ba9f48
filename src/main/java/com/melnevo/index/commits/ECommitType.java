package com.melnevo.index.commits;

/**
 * The kinds of commits in the commit history of a project.
 */
public enum ECommitType {

	/** A commit that changes code. */
	CODE_COMMIT,

	/** A commit that stores external analysis results, e.g. an upload of coverage. */
	EXTERNAL_ANALYSIS
}
