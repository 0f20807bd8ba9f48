package com.melnevo.index.external.status;

/**
 * The processing steps that an external analysis upload goes through.
 */
public enum EExternalAnalysisProcessingStatus {

	/** The upload was stored. */
	STORED,

	/** The upload was queued for processing in the analysis. */
	QUEUED,

	/** The upload was skipped and will not be processed. */
	SKIPPED
}
