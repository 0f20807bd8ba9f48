package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts between character offsets in a text and line numbers. Lines are counted from 1; a
 * line ends after "\n", "\r\n" or a lone "\r".
 */
public class LineOffsetConverter {

	/** The offset at which each line starts; the entry at index i is for line i + 1. */
	private final List<Integer> lineStartOffsets = new ArrayList<>();

	/** Constructor. */
	public LineOffsetConverter(String text) {
		lineStartOffsets.add(0);
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '\n' || (character == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				lineStartOffsets.add(i + 1);
			}
		}
	}

	/** Returns the line (1-based) that holds the offset. */
	public int getLine(int offset) {
		int index = Collections.binarySearch(lineStartOffsets, offset);
		if (index >= 0) {
			return index + 1;
		}
		return -index - 1;
	}

	/** Returns the offset at which the line (1-based) starts. */
	public int getOffset(int line) {
		if (!isValidLine(line)) {
			throw new IllegalArgumentException("Line " + line + " is not in 1-" + getLineCount());
		}
		return lineStartOffsets.get(line - 1);
	}

	/** Returns the number of lines. */
	public int getLineCount() {
		return lineStartOffsets.size();
	}

	/** Returns whether the line (1-based) exists in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= getLineCount();
	}
}
