package org.solmerio.engine.sourcecode.pattern;

import java.util.regex.Matcher;

/**
 * Matches a pattern against a sequence of enum values (e.g. the types of a token sequence). Positions are indices
 * into the sequence.
 */
public class EnumPatternMatcher {

	/** The matcher on the encoded sequence (one character per element). */
	private final Matcher matcher;

	/** Constructor. */
	/* package */ EnumPatternMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	/** Finds the next match; returns whether there is one. */
	public boolean find() {
		return matcher.find();
	}

	/** Returns whether the whole sequence matches. */
	public boolean matches() {
		return matcher.matches();
	}

	/** Returns whether a prefix of the sequence matches. */
	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	/** Returns the index of the first element of the last match. */
	public int start() {
		return matcher.start();
	}

	/** Returns the index after the last element of the last match. */
	public int end() {
		return matcher.end();
	}
}
