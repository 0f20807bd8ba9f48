package com.melnevo.index.repository.git.gerrit;

/**
 * The votes that can be given on the review label of a Gerrit change, with their numeric label values.
 */
public enum EGerritReviewVote {

	/** The change should not be merged as is. */
	DISLIKE(-1),

	/** No vote. */
	NEUTRAL(0),

	/** The change looks good, but someone else must approve it. */
	RECOMMEND(1);

	/** The numeric value of the vote on the label. */
	private final int value;

	/** Constructor. */
	EGerritReviewVote(int value) {
		this.value = value;
	}

	/** Returns the numeric value of the vote on the label. */
	public int getValue() {
		return value;
	}
}
