package org.solmerio.engine.index.analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utilities for the locations of findings that are stored in the index. */
public class IndexFindingUtils {

	/** Returns whether the location has a known start and end offset. */
	public static boolean hasValidOffsets(TextRegionLocation location) {
		return location.getRawStartOffset() >= 0 && location.getRawEndOffset() >= location.getRawStartOffset();
	}

	/**
	 * Returns the location with the offsets computed from its lines in the content: from the start
	 * of the first line to the last character (without line break) of the last line. A location
	 * whose lines are not in the content is returned unchanged (and logged).
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content, ILogger logger) {
		int startLine = location.getRawStartLine();
		int endLine = location.getRawEndLine();
		if (!converter.isValidLine(startLine) || !converter.isValidLine(endLine) || endLine < startLine) {
			logger.warn("Cannot determine offsets of " + location.toLocationString() + ": lines " + startLine + "-"
					+ endLine + " are not in the content with " + converter.getLineCount() + " lines");
			return location;
		}

		int startOffset = converter.getOffset(startLine);
		int endOffset = content.length() - 1;
		if (converter.isValidLine(endLine + 1)) {
			endOffset = converter.getOffset(endLine + 1) - 1;
		}
		while (endOffset > startOffset && isLineBreak(content.charAt(endOffset))) {
			endOffset--;
		}
		endOffset = Math.max(startOffset, endOffset);
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				startLine, endLine);
	}

	/** Returns whether the character ends a line. */
	private static boolean isLineBreak(char character) {
		return character == '\n' || character == '\r';
	}

	/**
	 * Moves the locations of the findings with the adjuster (e.g. from the analyzed text to the
	 * indexed one). Findings whose location has no counterpart are dropped (and logged).
	 */
	public static ArrayList<DetachedFinding> adjustFindingLocations(LocationAdjuster adjuster,
			List<DetachedFinding> findings, ILogger logger) {
		ArrayList<DetachedFinding> adjustedFindings = new ArrayList<>(findings.size());
		for (DetachedFinding finding : findings) {
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			if (adjustedLocation == null) {
				logger.debug("Dropped finding at " + finding.getLocationString()
						+ " since its location does not exist in the analyzed content");
				continue;
			}
			finding.setLocation(adjustedLocation);
			adjustedFindings.add(finding);
		}
		return adjustedFindings;
	}
}
