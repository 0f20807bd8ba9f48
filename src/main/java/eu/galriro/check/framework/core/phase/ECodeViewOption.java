package eu.galriro.check.framework.core.phase;

/**
 * The views of a file's tokens and syntax tree that a check can work on.
 */
public enum ECodeViewOption {

	/** The tokens of the filtered text. */
	FILTERED,

	/** The tokens of the unfiltered text. */
	UNFILTERED,

	/** The tokens of the filtered text after preprocessing. */
	FILTERED_PREPROCESSED,

	/** The tokens of the unfiltered text after preprocessing. */
	UNFILTERED_PREPROCESSED;

	/** The views of a file's text. */
	public enum ETextViewOption {

		/** The text with the filtered regions removed. */
		FILTERED_CONTENT,

		/** The original text. */
		UNFILTERED_CONTENT
	}
}
