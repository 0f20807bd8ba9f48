package com.melnevo.index.search;

/**
 * The kind of source a search token was extracted from.
 */
public enum ESearchTokenSourceType {

	/** A token from source code. */
	CODE,

	/** A token from a file path. */
	PATH,

	/** A token from an issue. */
	ISSUE,

	/** A token from a commit message. */
	COMMIT
}
