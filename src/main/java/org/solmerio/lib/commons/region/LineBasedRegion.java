package org.solmerio.lib.commons.region;

/**
 * A region of a text given by line numbers. Start and end are both inclusive; a region whose end lies before its start is empty.
 */
public class LineBasedRegion extends Region {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public LineBasedRegion(int start, int end) {
		super(start, end);
	}
}
