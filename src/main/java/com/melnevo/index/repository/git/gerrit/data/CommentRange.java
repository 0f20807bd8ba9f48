package com.melnevo.index.repository.git.gerrit.data;

/**
 * The range of a Gerrit review comment. See
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#comment-range">CommentRange</a>.
 * Field names follow the Gerrit REST API, as the object is serialized to JSON as is.
 */
public class CommentRange {

	/** The start line number of the range (1-based). */
	@SuppressWarnings("unused")
	private final int start_line;

	/** The character position in the start line (0-based). */
	@SuppressWarnings("unused")
	private final int start_character;

	/** The end line number of the range (1-based). */
	@SuppressWarnings("unused")
	private final int end_line;

	/** The character position in the end line (0-based, exclusive). */
	@SuppressWarnings("unused")
	private final int end_character;

	/** Creates a range that marks the beginning of the given line. */
	public CommentRange(int line) {
		this.start_line = line;
		this.start_character = 0;
		this.end_line = line;
		this.end_character = 0;
	}
}
