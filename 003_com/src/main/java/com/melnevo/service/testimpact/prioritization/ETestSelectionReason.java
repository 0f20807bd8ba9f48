package com.melnevo.service.testimpact.prioritization;

import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Specifies the reason for selecting a test to run in a specific prioritization round. As different testing strategies
 * can have different lists of prioritization rounds, many of the enumerated reasons might not be used (eg {@link
 * ETestSelectionReason#ADDED_OR_MODIFIED_TEST}).
 */
@ExportToJavaScript
public enum ETestSelectionReason {
	/** Test covers changed code, i.e. test covers a method where the HEAD version differs from the base version */
	COVERS_CHANGES("Impacted", "blue"),

	/** Test itself has been added or modified in HEAD compared to baseline version. */
	ADDED_OR_MODIFIED_TEST("New or changed", "orange"),

	/** Test has failed in the previous test run. */
	PREVIOUSLY_FAILED("Failed", "red"),

	/** Test was skipped in the previous test run. */
	PREVIOUSLY_SKIPPED("Skipped", "gray"),

	/** Test covers other code, i.e. neither one of the above */
	COVERS_OTHER("Not impacted", "gray");

	public final String readableName;
	public final String color;

	private ETestSelectionReason(String readableName, String color) {
		this.readableName = readableName;
		this.color = color;
	}

	/**
	 * Returns a filter that accepts all {@link IPrioritizableTests} that have the given selection reason.
	 */
	public static Predicate<IPrioritizableTests> containsAnyFilter(ETestSelectionReason testSelectionReason) {
		// A test with no selection reasons never passes this filter.
		return test -> test.getSelectionReasons().stream().anyMatch(testSelectionReason::equals);
	}

	/**
	 * Returns a filter that only accepts {@link IPrioritizableTests} that only have the given selection reason.
	 */
	public static Predicate<IPrioritizableTests> containsOnlyFilter(ETestSelectionReason testSelectionReason) {
		// allMatch is true on an empty stream, so a test with no reasons passes this filter. For a
		// cluster, every member must have exactly this reason.
		return test -> test.getSelectionReasons().stream().allMatch(testSelectionReason::equals);
	}

}
