package org.solmerio.engine.index.shared;

/** Orders in which the authors of commits can be listed. */
public enum ECommitAuthorSortingOrder {

	/** By the time of the latest commit. */
	TIME,

	/** By the number of commits. */
	NUMBER_OF_COMMITS,

	/** By the names of the authors. */
	ALPHABETICALLY;
}
