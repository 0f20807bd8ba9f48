package com.melnevo.index.testgap;

/** A method with its location and the time it was last tested in the considered coverage partitions. */
public class TestGapInfo extends AssociatedMethodInfo {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The time of the latest test of the method (-1 if it was never tested). */
	private final long lastTestTimestamp;

	/** Constructor. */
	public TestGapInfo(AssociatedMethodInfo method, long lastTestTimestamp) {
		super(method, method.getUniformPath(), method.getAssociatedRegion());
		this.lastTestTimestamp = lastTestTimestamp;
	}

	/** Returns the time of the latest test of the method (-1 if it was never tested). */
	public long getLastTestTimestamp() {
		return lastTestTimestamp;
	}

	/**
	 * Returns the timestamp of the last change of the method's code, or the given start time if that is later (no
	 * start time: the last change itself).
	 */
	public long getLastChange(Long startTime) {
		if (startTime == null) {
			return getLastChangedTimestamp();
		}
		return Math.max(startTime, getLastChangedTimestamp());
	}
}
