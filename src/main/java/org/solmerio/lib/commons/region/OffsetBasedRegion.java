package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.Objects;

/**
 * A region of a text given by character offsets. Start and end are both inclusive; a region whose end lies before its start is empty.
 */
public class OffsetBasedRegion implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The first offset (inclusive). */
	private final int start;

	/** The last offset (inclusive). */
	private final int end;

	/** Constructor. */
	public OffsetBasedRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first offset (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the last offset (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of offsets in the region (0 for an empty region). */
	public int getLength() {
		return Math.max(0, end - start + 1);
	}

	/** Returns whether the region is empty, i.e. its end lies before its start. */
	public boolean isEmpty() {
		return end < start;
	}

	/** Returns whether the two regions share at least one offset. */
	public boolean overlaps(OffsetBasedRegion other) {
		return !isEmpty() && !other.isEmpty() && start <= other.end && other.start <= end;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		OffsetBasedRegion other = (OffsetBasedRegion) obj;
		return start == other.start && end == other.end;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
