package com.melnevo.index.dataflow;

/** The direction in which a dataflow analysis traverses the control flow graph. */
public enum EDirection {

	/** From the entry of the graph along the control flow edges. */
	FORWARD,

	/** From the exits of the graph against the control flow edges. */
	BACKWARD
}
