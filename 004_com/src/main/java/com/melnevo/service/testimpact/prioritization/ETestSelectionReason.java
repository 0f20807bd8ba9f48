package com.melnevo.service.testimpact.prioritization;

/**
 * A reason for the test selection.
 */
public enum ETestSelectionReason {

	/**
	 * Declaration order is the priority used by getDominantReason, so earlier constants win and
	 * reordering them changes the reported reason.
	 */
	COVERS_CHANGES("Impacted", "blue"),
	ADDED_OR_MODIFIED_TEST("New or changed", "orange"),
	PREVIOUSLY_FAILED("Failed", "red"),
	PREVIOUSLY_SKIPPED("Skipped", "gray"),
	COVERS_OTHER("Not impacted", "gray");

	private final String readableName;
	private final String color;

	ETestSelectionReason(String readableName, String color) {
		this.readableName = readableName;
		this.color = color;
	}

	/** Returns the reason that comes first in declaration order. */
	public static ETestSelectionReason getDominantReason(ETestSelectionReason r1, ETestSelectionReason r2) {
		// On a tie, r1 is returned.
		if (r1.ordinal() <= r2.ordinal()) {
			return r1;
		} else {
			return r2;
		}
	}

}
