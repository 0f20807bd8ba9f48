package com.melnevo.index.tracking;

import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Utilities for comparing findings between commits.
 */
public class FindingDeltaUtils {

	/** Matches numbers in finding messages. */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	/** Matches runs of white space. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	/**
	 * Returns the message of the given finding in a normalized form that stays the same under small changes of the
	 * code: numbers (e.g. lengths or counts, which change when code is edited) are replaced by {@code #} and white
	 * space is collapsed.
	 */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();
		if (message == null) {
			return "";
		}
		String normalized = NUMBER_PATTERN.matcher(message).replaceAll("#");
		return WHITESPACE_PATTERN.matcher(normalized).replaceAll(" ").trim();
	}
}
