package com.melnevo.index.merge_request;

/**
 * The states of a merge request.
 */
public enum EMergeRequestStatus {

	/** The merge request is open. */
	OPEN,

	/** The merge request was merged. */
	MERGED,

	/** The merge request was closed without merging. */
	DECLINED
}
