package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Content object that holds all information shown in the short upload status view.
 */
@ExportToJavaScript
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Indicates whether session had errors during processing. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** The most advanced processing status that a session has arrived at. */
	@JsonProperty("latestStatus")
	private final EExternalAnalysisProcessingStatus latestStatus;

	/** Indicates whether entry represents an import session or an upload session */
	@JsonProperty("isUpload")
	private final boolean isUpload;

	/** The (truncated) message of the session, or <code>null</code>. */
	@JsonProperty("message")
	private String message;

	/** The time of the upload. */
	@JsonProperty("uploadTimestamp")
	private long uploadTimestamp;

	/** Constructs the object with the session's message and upload time. Arguments are just set. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus latestStatus, boolean isUpload, long uploadTimestamp) {
		this(hasErrors, latestStatus, isUpload);
		this.message = message;
		this.uploadTimestamp = uploadTimestamp;
	}

	/** Constructs the object. Arguments are just set. */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, EExternalAnalysisProcessingStatus latestStatus,
			boolean isUpload) {

		// Values are stored without checks, and the object cannot change after construction. The
		// JSON keys are fixed by the annotations, so renaming a field does not change the
		// serialized form.
		this.hasErrors = hasErrors;
		this.latestStatus = latestStatus;
		this.isUpload = isUpload;
	}

	/** Returns whether session had errors during processing. */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Returns the most advanced processing status that a session has arrived at. */
	public EExternalAnalysisProcessingStatus getLatestStatus() {
		return latestStatus;
	}

	/** Returns whether entry represents an import session or an upload session */
	public boolean isUpload() {
		// True means an upload session, false an import session.
		return isUpload;
	}
}
