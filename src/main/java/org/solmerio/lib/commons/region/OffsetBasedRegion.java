package org.solmerio.lib.commons.region;

/**
 * A region of a text given by character offsets. Start and end are both inclusive; a region whose end lies before its start is empty.
 */
public class OffsetBasedRegion extends Region {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public OffsetBasedRegion(int start, int end) {
		super(start, end);
	}

	/** Returns the number of offsets in the region (0 for an empty region). */
	public int getLength() {
		return Math.max(0, getEnd() - getStart() + 1);
	}
}
