package org.solmerio.lib.commons.assessment;

/** A part of a file (a range of lines) with its own rating. */
public class RatingPartition {

	/** The first line (1-based, inclusive). */
	private final int startLine;

	/** The last line (1-based, inclusive). */
	private final int endLine;

	/** The rating. */
	private final ETrafficLightColor rating;

	/** Constructor. */
	public RatingPartition(int startLine, int endLine, ETrafficLightColor rating) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.rating = rating;
	}

	/** Returns the first line (1-based, inclusive). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line (1-based, inclusive). */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the rating. */
	public ETrafficLightColor getRating() {
		return rating;
	}
}
