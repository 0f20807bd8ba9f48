package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis;

/**
 * The dataflow analyses that can be run.
 */
public enum EDataflowAnalysis {

	/** Detects values stored to variables that are never read afterwards. */
	DEAD_STORE,

	/** Detects possible null pointer dereferences. */
	NULL_POINTER;

	/** Creates a new instance of the analysis. */
	public IDataflowAnalysis createAnalysis() {
		if (this == DEAD_STORE) {
			return new DeadStoreAnalysis();
		}
		return new NullPointerAnalysis();
	}
}
