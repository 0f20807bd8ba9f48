package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Computes the changed lines between given line regions of two texts (for example the two
 * instances of a clone). The regions are given as "leftStart-leftEnd:rightStart-rightEnd" with
 * 1-based, inclusive line numbers.
 */
public class RegionDiffer {

	/** The format of the regions. */
	private static final Pattern REGION_PATTERN = Pattern.compile("(\\d+)-(\\d+):(\\d+)-(\\d+)");

	/** The first line of the left region. */
	private final int leftStart;

	/** The last line of the left region. */
	private final int leftEnd;

	/** The first line of the right region. */
	private final int rightStart;

	/** The last line of the right region. */
	private final int rightEnd;

	/**
	 * Constructor. Throws an {@link IllegalArgumentException} if the regions do not have the
	 * format "leftStart-leftEnd:rightStart-rightEnd".
	 */
	public RegionDiffer(String regions) {
		Matcher matcher = REGION_PATTERN.matcher(regions.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					"Region must have the format 'leftStart-leftEnd:rightStart-rightEnd' but was: " + regions);
		}
		leftStart = Integer.parseInt(matcher.group(1));
		leftEnd = Integer.parseInt(matcher.group(2));
		rightStart = Integer.parseInt(matcher.group(3));
		rightEnd = Integer.parseInt(matcher.group(4));
	}

	/** Returns the changed lines between the regions of both texts. */
	public DiffDescription performDiff(String leftText, String rightText) {
		String[] leftLines = extract(StringUtils.splitLines(leftText), leftStart, leftEnd);
		String[] rightLines = extract(StringUtils.splitLines(rightText), rightStart, rightEnd);
		List<Integer> leftChanges = new ArrayList<>();
		List<Integer> rightChanges = new ArrayList<>();
		LineBasedDiffer.diffLines(leftLines, rightLines, Math.max(1, leftStart), Math.max(1, rightStart), leftChanges,
				rightChanges);
		return new DiffDescription("region", leftChanges, rightChanges);
	}

	/** Returns the lines from the first to the last line (1-based, inclusive), clipped to the text. */
	private static String[] extract(String[] lines, int first, int last) {
		int from = Math.max(0, first - 1);
		int to = Math.min(lines.length, last);
		if (from >= to) {
			return new String[0];
		}
		return Arrays.copyOfRange(lines, from, to);
	}
}
