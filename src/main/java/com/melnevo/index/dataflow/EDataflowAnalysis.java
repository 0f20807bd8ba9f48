package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;

/**
 * The dataflow analyses that can be run.
 */
public enum EDataflowAnalysis {

	/** Detects values stored to variables that are never read afterwards. */
	DEAD_STORE,

	/** Detects possible null pointer dereferences. */
	NULL_POINTER;

	/**
	 * Creates a new instance of the analysis. The null pointer analysis is not available in this build (its findings
	 * creator does not compile), so creating it fails.
	 */
	public IDataflowAnalysis createAnalysis() {
		if (this == DEAD_STORE) {
			return new DeadStoreAnalysis();
		}
		throw new UnsupportedOperationException("The dataflow analysis " + this + " is not available");
	}
}
