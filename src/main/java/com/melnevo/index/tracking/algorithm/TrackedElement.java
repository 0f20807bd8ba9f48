package com.melnevo.index.tracking.algorithm;

import java.util.Optional;

/**
 * An element (file) whose findings are tracked, with its text at the commit being analyzed. Findings are identified
 * by, among others, the text they are located at (see {@link EFindingIdentificationCriterion}).
 */
public class TrackedElement {

	/** The uniform path of the element. */
	private final String uniformPath;

	/** The raw (unfiltered) text of the element. */
	private final String text;

	/** Constructor. */
	public TrackedElement(String uniformPath, String text) {
		this.uniformPath = uniformPath;
		this.text = text;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the raw text of the element. */
	public String getText() {
		return text;
	}

	/**
	 * Returns the text between the given raw offsets (both inclusive), or empty if the offsets are unknown (negative)
	 * or do not lie within the text.
	 */
	public Optional<String> getTextOfRegion(int rawStartOffset, int rawEndOffset) {
		if (text == null || rawStartOffset < 0 || rawEndOffset < rawStartOffset || rawEndOffset >= text.length()) {
			return Optional.empty();
		}
		return Optional.of(text.substring(rawStartOffset, rawEndOffset + 1));
	}
}
