package org.solmerio.engine.persistence.index;

/** A test (given by its uniform path) in a partition of test results. */
public class PartitionAndTest extends PartitionAndPath {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PartitionAndTest(String partition, String testUniformPath) {
		super(partition, testUniformPath);
	}
}
