package org.solmerio.engine.resource.text.filter.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Applies {@link Deletion}s to a text and converts offsets in the filtered text back to offsets in the unfiltered
 * text.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted by start offset. */
	private final List<Deletion> deletions;

	/** Creates a transformer for the given (non-overlapping) deletions. */
	public StringOffsetTransformer(Collection<Deletion> deletions) {
		this.deletions = new ArrayList<>(deletions);
		Collections.sort(this.deletions);
	}

	/** Returns the text with the deleted regions removed. */
	public String filterString(String text) {
		StringBuilder result = new StringBuilder(text.length());
		int position = 0;
		for (Deletion deletion : deletions) {
			int start = Math.min(Math.max(deletion.getStartOffset(), position), text.length());
			result.append(text, position, start);
			position = Math.max(position, Math.min(deletion.getEndOffset(), text.length()));
		}
		if (position < text.length()) {
			result.append(text, position, text.length());
		}
		return result.toString();
	}

	/** Converts an offset in the filtered text to the offset of the same character in the unfiltered text. */
	public int getUnfilteredOffset(int filteredOffset) {
		int unfilteredOffset = filteredOffset;
		for (Deletion deletion : deletions) {
			if (deletion.getStartOffset() > unfilteredOffset) {
				break;
			}
			unfilteredOffset += deletion.getEndOffset() - deletion.getStartOffset();
		}
		return unfilteredOffset;
	}
}
