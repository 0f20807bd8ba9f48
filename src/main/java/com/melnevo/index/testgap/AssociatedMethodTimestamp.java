package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A timestamp associated with a method in a coverage partition, e.g. the time the method was last tested there.
 */
public class AssociatedMethodTimestamp {

	/** The partition of the coverage. */
	private final String partition;

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion associatedRegion;

	/** The timestamp. */
	private final long timestamp;

	/** Constructor. */
	public AssociatedMethodTimestamp(String partition, String uniformPath, int startOffset, int endOffset,
			long timestamp) {
		this.partition = partition;
		this.uniformPath = uniformPath;
		this.associatedRegion = new OffsetBasedRegion(startOffset, endOffset);
		this.timestamp = timestamp;
	}

	/** Returns the partition of the coverage. */
	public String getPartition() {
		return partition;
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}
}
