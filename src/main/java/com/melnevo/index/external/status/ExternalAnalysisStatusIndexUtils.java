package com.melnevo.index.external.status;

/** Utility methods for the {@link ExternalAnalysisStatusIndex}. */
public class ExternalAnalysisStatusIndexUtils {

	/**
	 * Removes the processing steps from the status of an upload that the analysis performs again after a rollback
	 * (queuing or skipping the upload for analysis). The steps of storing the upload are kept, as the uploaded data
	 * stays stored.
	 */
	public static void removeReanalyzableProcessingStepsFromUpload(ExternalAnalysisStatusInfo statusInfo) {
		statusInfo.getProcessingSteps().removeIf(step -> step.getStatus() != EExternalAnalysisProcessingStatus.STORED);
	}
}
