package com.melnevo.index.migration.v48_external_analysis_result;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;

/**
 * Mirrors the layout of the commit info of external analysis uploads as stored before storage version 48, so that the
 * stored data can be deserialized after renaming its class. Field names and types must match the stored fields; the
 * commit is read from the raw stored entities by the migration.
 */
public class UnmigratedV48ExternalAnalysisCommitInfo implements Serializable {

	/** Must equal the serial version UID recorded in the stored data. */
	private static final long serialVersionUID = 1L;

	/** The name of the uploading user. */
	final String username;

	/** The upload message. */
	final String message;

	/** The partition of the upload. */
	final String partition;

	/** The keys changed by the upload. */
	final KeyDelta fileDelta;

	/** Constructor. */
	UnmigratedV48ExternalAnalysisCommitInfo(String username, String message, String partition, KeyDelta fileDelta) {
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}
}
