package org.solmerio.engine.index.run.progress;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The analysis state of a project (or branch).
 */
public enum EAnalysisState {

	/** Nothing has been analyzed yet. */
	INITIAL_ANALYSIS,

	/** The history of the project is being analyzed. */
	HISTORY_ANALYSIS,

	/** The project is analyzed again after a rollback. */
	ROLLBACK_ANALYSIS,

	/** The history is analyzed and new commits are analyzed as they come in. */
	LIVE_ANALYSIS;

	/** The states in which the analysis has not yet caught up with the history. */
	public static final Set<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = Collections
			.unmodifiableSet(EnumSet.of(INITIAL_ANALYSIS, HISTORY_ANALYSIS, ROLLBACK_ANALYSIS));

	/**
	 * Returns the state a project in the given state is in after a rollback: an initial analysis
	 * stays initial, every other state becomes {@link #ROLLBACK_ANALYSIS}.
	 */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState currentState) {
		if (currentState == INITIAL_ANALYSIS) {
			return INITIAL_ANALYSIS;
		}
		return ROLLBACK_ANALYSIS;
	}
}
