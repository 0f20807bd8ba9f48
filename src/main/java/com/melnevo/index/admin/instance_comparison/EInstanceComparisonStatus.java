package com.melnevo.index.admin.instance_comparison;

/**
 * The status of an instance comparison snapshot or computation.
 */
public enum EInstanceComparisonStatus {

	/** The computation is still running. */
	IN_PROGRESS,

	/** The computation completed successfully. */
	SUCCESS,

	/** The computation failed. */
	FAILURE
}
