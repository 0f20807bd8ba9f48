package com.melnevo.index.testgap;

import java.util.List;

/**
 * The test gap state of a method, as shown in test gap tree maps, tables and trends.
 */
public enum ETestGapState {

	/** The method was not changed in the baseline period. */
	UNCHANGED("Unchanged"),

	/** The method was added or modified in the baseline period and tested afterwards. */
	TESTED_CHURN("Tested change"),

	/** The method was added in the baseline period and not tested afterwards. */
	UNTESTED_ADDITION("Untested addition"),

	/** The method was modified in the baseline period and not tested afterwards. */
	UNTESTED_MODIFICATION("Untested modification"),

	/** The method was executed (execution-only mode). */
	EXECUTED("Executed"),

	/** The method was not executed (execution-only mode). */
	NOT_EXECUTED("Not executed");

	/** All states shown in a regular test gap tree map, in display order. */
	public static final List<ETestGapState> TEST_GAP_TREE_MAP_STATES = List.of(UNCHANGED, TESTED_CHURN,
			UNTESTED_ADDITION, UNTESTED_MODIFICATION);

	/** All states shown in a test gap tree map that only shows churn, in display order. */
	public static final List<ETestGapState> CHURN_TEST_GAP_TREE_MAP_STATES = List.of(TESTED_CHURN, UNTESTED_ADDITION,
			UNTESTED_MODIFICATION);

	/** All states shown in an execution-only tree map, in display order. */
	public static final List<ETestGapState> EXECUTION_TREE_MAP_STATES = List.of(EXECUTED, NOT_EXECUTED);

	/** Short human-readable description of the state. */
	private final String shortDescription;

	/** Constructor. */
	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** Returns a short human-readable description of the state. */
	public String getShortDescription() {
		return shortDescription;
	}
}
