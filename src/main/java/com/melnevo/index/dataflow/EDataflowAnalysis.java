package com.melnevo.index.dataflow;

/**
 * The dataflow analyses that can be run.
 */
public enum EDataflowAnalysis {

	/** Detects values stored to variables that are never read afterwards. */
	DEAD_STORE,

	/** Detects possible null pointer dereferences. */
	NULL_POINTER
}
