package org.solmerio.engine.index.core.trigger;

/**
 * Hints given to the scheduler about how an analysis step is executed.
 */
public enum EAnalysisStepParameter {

	/** The input deltas of several pending jobs of the step may be merged into one job. */
	MERGE_INPUT_DELTAS,

	/** The step is not executed again when the project is rolled back. */
	IGNORE_FOR_ROLLBACK
}
