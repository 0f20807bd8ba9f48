package com.melnevo.index.dashboard;

/**
 * The rights that can be granted on a dashboard.
 */
public enum EDashboardAccessRight {

	/** The dashboard may be viewed. */
	READ,

	/** The dashboard may be viewed and edited. */
	READ_WRITE;

	/** Returns whether this right includes the given one, e.g. {@link #READ_WRITE} includes {@link #READ}. */
	public boolean includes(EDashboardAccessRight other) {
		return this == READ_WRITE || this == other;
	}
}
