package org.solmerio.engine.index.shared;

/** Formats of external reports (e.g. coverage or findings of other tools) that can be imported. */
public enum EReportFormat {

	/** Issues in CSV format; imported through the report mapping of a project only. */
	ISSUE_CSV(false),

	/** Findings of the SAP Code Inspector. */
	SAP_CODE_INSPECTOR(true),

	/** Coverage recorded in an SAP system. */
	SAP_COVERAGE(true),

	/** Coverage per test. */
	TESTWISE_COVERAGE(true);

	/** Whether reports of this format may be uploaded through the report upload service. */
	private final boolean allowedForUpload;

	/** Constructor. */
	EReportFormat(boolean allowedForUpload) {
		this.allowedForUpload = allowedForUpload;
	}

	/** Returns whether reports of this format may be uploaded through the report upload service. */
	public boolean isAllowedForUpload() {
		return allowedForUpload;
	}
}
