package org.solmerio.engine.commons.findings.location;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Moves locations from an original text to an adjusted version of it, such as a pretty printed
 * one. The non-whitespace characters of both texts are aligned; whitespace may differ freely.
 * Where the texts differ in other characters, the alignment skips the differing part, and
 * locations that lie only in such parts have no counterpart.
 */
public class LocationAdjuster {

	/** How many non-whitespace characters of the adjusted text are searched to resynchronize. */
	private static final int RESYNC_WINDOW = 200;

	/** How many following non-whitespace characters must match as well to resynchronize. */
	private static final int RESYNC_CONFIRMATION = 4;

	/** The uniform path given to adjusted locations, or null to keep theirs. */
	private final String uniformPath;

	/** For each offset of the original text the offset in the adjusted text, or -1. */
	private final int[] offsetMapping;

	/** The line converter of the original text. */
	private final LineOffsetConverter originalLines;

	/** The line converter of the adjusted text. */
	private final LineOffsetConverter adjustedLines;

	/** Creates an adjuster from the original to the adjusted text. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/**
	 * Creates an adjuster from the original to the adjusted text; adjusted locations get the given
	 * uniform path.
	 */
	public LocationAdjuster(String originalText, String adjustedText, String uniformPath) {
		this.uniformPath = uniformPath;
		this.originalLines = new LineOffsetConverter(originalText);
		this.adjustedLines = new LineOffsetConverter(adjustedText);
		this.offsetMapping = alignNonWhitespace(originalText, adjustedText);
	}

	/** Aligns the non-whitespace characters of both texts. */
	private static int[] alignNonWhitespace(String original, String adjusted) {
		int[] originalPositions = nonWhitespacePositions(original);
		int[] adjustedPositions = nonWhitespacePositions(adjusted);
		int[] mapping = new int[original.length()];
		Arrays.fill(mapping, -1);
		int j = 0;
		for (int i = 0; i < originalPositions.length && j < adjustedPositions.length; i++) {
			char character = original.charAt(originalPositions[i]);
			if (character != adjusted.charAt(adjustedPositions[j])) {
				int resync = findResync(original, originalPositions, i, adjusted, adjustedPositions, j);
				if (resync < 0) {
					continue;
				}
				j = resync;
			}
			mapping[originalPositions[i]] = adjustedPositions[j];
			j++;
		}
		return mapping;
	}

	/**
	 * Returns the index (into the adjusted non-whitespace positions) from which the adjusted text
	 * continues with the original text at index i, or -1 if there is none nearby.
	 */
	private static int findResync(String original, int[] originalPositions, int i, String adjusted,
			int[] adjustedPositions, int j) {
		int end = Math.min(adjustedPositions.length, j + RESYNC_WINDOW);
		for (int candidate = j; candidate < end; candidate++) {
			boolean matches = true;
			for (int k = 0; k <= RESYNC_CONFIRMATION && i + k < originalPositions.length; k++) {
				if (candidate + k >= adjustedPositions.length || original
						.charAt(originalPositions[i + k]) != adjusted.charAt(adjustedPositions[candidate + k])) {
					matches = false;
					break;
				}
			}
			if (matches) {
				return candidate;
			}
		}
		return -1;
	}

	/** Returns the offsets of the non-whitespace characters of the text. */
	private static int[] nonWhitespacePositions(String text) {
		return IntStream.range(0, text.length())
				.filter(offset -> !Character.isWhitespace(text.charAt(offset))).toArray();
	}

	/**
	 * Returns the region of the adjusted text that corresponds to the region of the original text
	 * given by its first and last offset (both inclusive), or null if no character of it has a
	 * counterpart.
	 */
	public SimpleRegion getAdjustedRegion(int startOffset, int endOffset) {
		int start = Math.max(0, startOffset);
		int end = Math.min(offsetMapping.length - 1, endOffset);
		int adjustedStart = -1;
		int adjustedEnd = -1;
		for (int offset = start; offset <= end; offset++) {
			if (offsetMapping[offset] >= 0) {
				if (adjustedStart < 0) {
					adjustedStart = offsetMapping[offset];
				}
				adjustedEnd = offsetMapping[offset];
			}
		}
		if (adjustedStart < 0) {
			return null;
		}
		return new SimpleRegion(adjustedStart, adjustedEnd);
	}

	/**
	 * Returns the location moved to the adjusted text, or null if it has no counterpart there.
	 * Locations that are not text regions stay as they are (with the adjuster's uniform path, if
	 * one was given).
	 */
	public ElementLocation adjustLocation(ElementLocation location) {
		String targetUniformPath = uniformPath;
		if (targetUniformPath == null) {
			targetUniformPath = location.getUniformPath();
		}
		if (!(location instanceof TextRegionLocation)) {
			if (location instanceof QualifiedNameLocation) {
				return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
						location.getLocation(), targetUniformPath);
			}
			return new ElementLocation(location.getLocation(), targetUniformPath);
		}
		TextRegionLocation textLocation = (TextRegionLocation) location;
		int startOffset = textLocation.getRawStartOffset();
		int endOffset = textLocation.getRawEndOffset();
		if (startOffset < 0 || endOffset < 0) {
			if (!originalLines.isValidLine(textLocation.getRawStartLine())
					|| !originalLines.isValidLine(textLocation.getRawEndLine())) {
				return null;
			}
			startOffset = originalLines.getOffset(textLocation.getRawStartLine());
			if (originalLines.isValidLine(textLocation.getRawEndLine() + 1)) {
				endOffset = originalLines.getOffset(textLocation.getRawEndLine() + 1) - 1;
			} else {
				endOffset = offsetMapping.length - 1;
			}
		}
		SimpleRegion region = getAdjustedRegion(startOffset, endOffset);
		if (region == null) {
			return null;
		}
		return new TextRegionLocation(location.getLocation(), targetUniformPath, region.getStart(), region.getEnd(),
				adjustedLines.getLine(region.getStart()), adjustedLines.getLine(region.getEnd()));
	}
}
