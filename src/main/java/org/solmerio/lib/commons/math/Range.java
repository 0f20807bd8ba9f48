package org.solmerio.lib.commons.math;

import java.io.Serializable;
import java.util.Objects;

/** A range of numbers from a lower to an upper bound, both inclusive. */
public class Range implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The lower bound (inclusive). */
	private final double lower;

	/** The upper bound (inclusive). */
	private final double upper;

	/** Constructor. */
	public Range(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/** Returns the lower bound. */
	public double getLower() {
		return lower;
	}

	/** Returns the upper bound. */
	public double getUpper() {
		return upper;
	}

	/** Returns whether the value lies in the range. */
	public boolean contains(double value) {
		return lower <= value && value <= upper;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range)) {
			return false;
		}
		Range other = (Range) obj;
		return Double.compare(lower, other.lower) == 0 && Double.compare(upper, other.upper) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(lower, upper);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + lower + ";" + upper + "]";
	}
}
