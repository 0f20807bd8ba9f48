package eu.galriro.check;

import java.io.Serializable;

/**
 * A region of a file found by a check: offsets (start inclusive, end exclusive) and 1-based lines in the raw
 * (unfiltered) text.
 */
public class CheckTextRegionLocation implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	public final String uniformPath;

	/** The start offset in the raw text. */
	public final int rawStartOffset;

	/** The end offset in the raw text. */
	public final int rawEndOffset;

	/** The 1-based start line. */
	public final int rawStartLine;

	/** The 1-based end line. */
	public final int rawEndLine;

	/** Constructor. */
	public CheckTextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this.uniformPath = uniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns path and lines. */
	@Override
	public String toString() {
		return uniformPath + ":" + rawStartLine + "-" + rawEndLine;
	}
}
