package com.melnevo.index.repository.git.gerrit.data;

/**
 * Subset of Gerrit's FileInfo that is required to compute diffstats for Gerrit revisions.
 * 
 * See
 *      <a href=" https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#file-info">FileInfo</a>
 *      on Gerrit server.
 */
public class FileInfo {

	/** Special path which refers to the Gerrit diff information for the commit message. */
	public static final String COMMIT_MSG = "/COMMIT_MSG";

	/** Special path which refers to the Gerrit diff information for the merge file list. */
	public static final String MERGE_LIST = "/MERGE_LIST";

	/** The number of inserted lines. */
	public Integer lines_inserted;

	/** The number of deleted lines. */
	public Integer lines_deleted;

	/**
	 * The number of bytes by which the file size changed. Positive if file grew, negative if it shrank.
	 */
	public Integer size_delta;

	/** The file's size after changes were applied. */
	public Integer size;
}
