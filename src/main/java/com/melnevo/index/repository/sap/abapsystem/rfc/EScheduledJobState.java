package com.melnevo.index.repository.sap.abapsystem.rfc;

/**
 * The state of a background job scheduled in an ABAP system, e.g. an asynchronous export.
 */
public enum EScheduledJobState {

	/** The job is scheduled or running. */
	PENDING,

	/** The job finished. */
	FINISHED,

	/** The job was aborted. */
	ABORTED
}
