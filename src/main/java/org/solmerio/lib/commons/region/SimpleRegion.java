package org.solmerio.lib.commons.region;

/** A region of numbers that carries nothing but its start and end (both inclusive). */
public class SimpleRegion extends Region {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		super(start, end);
	}
}
