package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** An association between a TestExecution and a partition */
@ExportToJavaScript
public class TestExecutionWithPartition implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The {@link TestExecution} found. */
	private final TestExecution testExecution;

	/** The partition it was found in. */
	private final String partition;

	/** The timestamp. */
	private final long timestamp;

	/** The timestamp of the {@link TestExecution} found in the run before this one */
	private final long predecessorTimestamp;
	
	/** The formatted date shown in view */
	private final String formattedDate = null;
	
	/**
	 * Stores all values as given. formattedDate is always null. predecessorTimestamp belongs to
	 * the run before the one at timestamp.
	 */
	public TestExecutionWithPartition(TestExecution testExecution,
			String partition, long timestamp, long predecessorTimestamp) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.timestamp = timestamp;
		this.predecessorTimestamp = predecessorTimestamp;
	}

	/**
	 * Getter for testExecution
	 * @return TestExecution
	 */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/**
	 * Getter for partition
	 * @return partition
	 */
	public String getPartition() {
		return partition;
	}
	
	/**
	 * Getter for timestamp
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Getter for predecessorTimestamp
	 * @return predecessorTimestamp
	 */
	public long getPredecessorTimestamp() {
		return predecessorTimestamp;
	}
	
}
