package com.melnevo.index.code_change.refactoring_detection;

/**
 * The result of a local refactoring detector for a pair of changed token sequences.
 */
public enum ELocalRefactoringDetectionResult {

	/** The detector cannot decide; other detectors are asked. */
	NO_DECISION,

	/** The change is a real change of the behavior. */
	REAL_CHANGE,

	/** The change is a refactoring that does not change the behavior. */
	REFACTORING
}
