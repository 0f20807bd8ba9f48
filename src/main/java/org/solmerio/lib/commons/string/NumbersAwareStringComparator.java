package org.solmerio.lib.commons.string;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings so that runs of digits are compared by their numeric value, e.g. "v2" comes
 * before "v10". Other characters are compared as usual.
 */
public class NumbersAwareStringComparator implements Comparator<String> {

	/** The shared instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	/** {@inheritDoc} */
	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char a = first.charAt(i);
			char b = second.charAt(j);
			if (Character.isDigit(a) && Character.isDigit(b)) {
				int endA = endOfDigits(first, i);
				int endB = endOfDigits(second, j);
				int comparison = new BigInteger(first.substring(i, endA))
						.compareTo(new BigInteger(second.substring(j, endB)));
				if (comparison != 0) {
					return comparison;
				}
				i = endA;
				j = endB;
			} else {
				if (a != b) {
					return Character.compare(a, b);
				}
				i++;
				j++;
			}
		}
		int lengthComparison = Integer.compare(first.length() - i, second.length() - j);
		if (lengthComparison != 0) {
			return lengthComparison;
		}
		return first.compareTo(second);
	}

	/** Returns the index after the run of digits that starts at the index. */
	private static int endOfDigits(String string, int start) {
		int end = start;
		while (end < string.length() && Character.isDigit(string.charAt(end))) {
			end++;
		}
		return end;
	}
}
