package org.solmerio.lib.commons.region;

import java.io.Serializable;
import java.util.Objects;

/**
 * A region of numbers, e.g. offsets or lines. Start and end are both inclusive; a region whose end lies before its start is empty.
 */
public class Region implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The first position (inclusive). */
	private final int start;

	/** The last position (inclusive). */
	private final int end;

	/** Constructor. */
	public Region(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first position (inclusive). */
	public int getStart() {
		return start;
	}

	/** Returns the last position (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns whether the region is empty, i.e. its end lies before its start. */
	public boolean isEmpty() {
		return end < start;
	}

	/** Returns whether the two regions share at least one position. */
	public boolean overlaps(Region other) {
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
		Region other = (Region) obj;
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
