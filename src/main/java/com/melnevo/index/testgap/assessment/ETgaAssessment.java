package com.melnevo.index.testgap.assessment;

/** The assessment of a method in test gap analysis, relative to a baseline. */
public enum ETgaAssessment {

	/** Not changed since the baseline and not executed since the baseline. */
	UNCHANGED_NOT_EXECUTED,

	/** Not changed since the baseline and executed since the baseline. */
	UNCHANGED_EXECUTED,

	/** Added since the baseline and tested after its last change. */
	ADDED_TESTED,

	/** Added since the baseline and not tested after its last change. */
	ADDED_NOT_TESTED,

	/** Modified since the baseline and tested after its last change. */
	MODIFIED_TESTED,

	/** Modified since the baseline and not tested after its last change. */
	MODIFIED_NOT_TESTED;

	/** Returns whether the method was changed (added or modified) since the baseline. */
	public boolean isChanged() {
		return this != UNCHANGED_NOT_EXECUTED && this != UNCHANGED_EXECUTED;
	}

	/** Returns whether the method was executed: since the baseline if unchanged, else after its last change. */
	public boolean isExecuted() {
		return this == UNCHANGED_EXECUTED || this == ADDED_TESTED || this == MODIFIED_TESTED;
	}
}
