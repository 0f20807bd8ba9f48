package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Computes the changed lines between two texts with a shortest edit script (Myers' algorithm) on
 * their lines. Optionally, lines are compared ignoring whitespace.
 */
public class LineBasedDiffer {

	/** Whether whitespace is ignored when comparing lines. */
	private final boolean ignoreWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** Returns the changed lines of both texts. */
	public DiffDescription performDiff(String leftText, String rightText) {
		String[] leftLines = normalize(StringUtils.splitLines(leftText));
		String[] rightLines = normalize(StringUtils.splitLines(rightText));
		List<Integer> leftChanges = new ArrayList<>();
		List<Integer> rightChanges = new ArrayList<>();
		diffLines(leftLines, rightLines, 1, 1, leftChanges, rightChanges);
		String name = "line-based";
		if (ignoreWhitespace) {
			name += " (ignore whitespace)";
		}
		return new DiffDescription(name, leftChanges, rightChanges);
	}

	/** Removes all whitespace from the lines if whitespace is ignored. */
	private String[] normalize(String[] lines) {
		if (!ignoreWhitespace) {
			return lines;
		}
		return Arrays.stream(lines).map(StringUtils::removeWhitespace).toArray(String[]::new);
	}

	/**
	 * Adds the changed line regions of both line arrays to the lists, as pairs of first and last
	 * line; the first lines of the arrays have the given numbers.
	 */
	static void diffLines(String[] left, String[] right, int leftFirstLine, int rightFirstLine,
			List<Integer> leftChanges, List<Integer> rightChanges) {
		boolean[][] kept = computeKeptLines(left, right);
		boolean[] leftKept = kept[0];
		boolean[] rightKept = kept[1];
		int i = 0;
		int j = 0;
		while (i < left.length || j < right.length) {
			if (i < left.length && j < right.length && leftKept[i] && rightKept[j]) {
				i++;
				j++;
				continue;
			}
			int leftStart = i;
			int rightStart = j;
			while (i < left.length && !leftKept[i]) {
				i++;
			}
			while (j < right.length && !rightKept[j]) {
				j++;
			}
			leftChanges.add(leftFirstLine + leftStart);
			leftChanges.add(leftFirstLine + i - 1);
			rightChanges.add(rightFirstLine + rightStart);
			rightChanges.add(rightFirstLine + j - 1);
		}
	}

	/**
	 * Returns for each line of both arrays whether it is kept (part of a longest common
	 * subsequence), computed with Myers' greedy algorithm.
	 */
	private static boolean[][] computeKeptLines(String[] left, String[] right) {
		int n = left.length;
		int m = right.length;
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		int finalD = 0;
		outer: for (int d = 0; d <= max; d++) {
			trace.add(v.clone());
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
					x = v[offset + k + 1];
				} else {
					x = v[offset + k - 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && left[x].equals(right[y])) {
					x++;
					y++;
				}
				v[offset + k] = x;
				if (x >= n && y >= m) {
					finalD = d;
					break outer;
				}
			}
		}

		boolean[] leftKept = new boolean[n];
		boolean[] rightKept = new boolean[m];
		int x = n;
		int y = m;
		for (int d = finalD; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || (k != d && previous[offset + k - 1] < previous[offset + k + 1])) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = previous[offset + previousK];
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				x--;
				y--;
				leftKept[x] = true;
				rightKept[y] = true;
			}
			x = previousX;
			y = previousY;
		}
		while (x > 0 && y > 0) {
			x--;
			y--;
			leftKept[x] = true;
			rightKept[y] = true;
		}
		return new boolean[][] { leftKept, rightKept };
	}
}
