package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.Objects;

/**
 * A region of a text that is removed by a text filter (e.g. generated code or comments excluded from the analysis).
 * The start offset is inclusive, the end offset exclusive. A gap deletion marks text whose removal separates the text
 * before and after it (the remaining parts do not belong together).
 */
public class Deletion implements Serializable, Comparable<Deletion> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The start offset (inclusive). */
	private final int startOffset;

	/** The end offset (exclusive). */
	private final int endOffset;

	/** Whether this deletion is a gap. */
	private final boolean gap;

	/** Creates a deletion. */
	public Deletion(int startOffset, int endOffset, boolean gap) {
		if (endOffset < startOffset) {
			throw new IllegalArgumentException("Deletion end " + endOffset + " before start " + startOffset);
		}
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.gap = gap;
	}

	/** Returns the start offset (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns whether this deletion is a gap. */
	public boolean isGap() {
		return gap;
	}

	/** Orders by start offset, then end offset. */
	@Override
	public int compareTo(Deletion other) {
		int result = Integer.compare(startOffset, other.startOffset);
		if (result != 0) {
			return result;
		}
		return Integer.compare(endOffset, other.endOffset);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Deletion)) {
			return false;
		}
		Deletion other = (Deletion) obj;
		return startOffset == other.startOffset && endOffset == other.endOffset && gap == other.gap;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(startOffset, endOffset, gap);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + startOffset + ", " + endOffset + ")" + (gap ? " gap" : "");
	}
}
