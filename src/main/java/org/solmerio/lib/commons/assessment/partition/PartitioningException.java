package org.solmerio.lib.commons.assessment.partition;

/** Thrown when a file can not be split into rated partitions. */
public class PartitioningException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public PartitioningException(String message) {
		super(message);
	}
}
