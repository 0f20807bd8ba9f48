package com.melnevo.index.backup;

/**
 * The status of a backup export or import.
 */
public enum EBackupStatus {

	/** The backup operation is still running. */
	IN_PROGRESS,

	/** The backup operation completed successfully. */
	SUCCESS,

	/** The backup operation failed. */
	FAILURE
}
