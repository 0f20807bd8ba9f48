package com.melnevo.index.testgap;

/** The test of a method: the method's location, the coverage partition of the test and the time of the test. */
public class AssociatedMethodTestInfo {

	/** The location of the method. */
	private final MethodLocation location;

	/** The partition in which the method was tested. */
	private final String partition;

	/** The time of the test. */
	private final long timestamp;

	/** Constructor. */
	public AssociatedMethodTestInfo(MethodLocation location, String partition, long timestamp) {
		this.location = location;
		this.partition = partition;
		this.timestamp = timestamp;
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return location;
	}

	/** Returns the partition in which the method was tested. */
	public String getPartition() {
		return partition;
	}

	/** Returns the time of the test. */
	public long getTimestamp() {
		return timestamp;
	}
}
