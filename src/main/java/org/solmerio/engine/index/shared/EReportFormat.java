package org.solmerio.engine.index.shared;

/** Formats of external reports (e.g. coverage or findings of other tools) that can be imported. */
public enum EReportFormat {

	/** Issues in CSV format; they become the project's issues. */
	ISSUE_CSV("Issue CSV", true),

	/** Findings of the SAP Code Inspector. */
	SAP_CODE_INSPECTOR("SAP Code Inspector", true),

	/**
	 * Coverage recorded in an SAP system; named by the default report mapping of ABAP projects, but no file of the
	 * code reads its format, so it cannot be uploaded.
	 */
	SAP_COVERAGE("SAP coverage", false),

	/** Coverage per test. */
	TESTWISE_COVERAGE("Testwise coverage", true),

	/** Findings (alarms) of the Astrée analyzer, as XML report. */
	ASTREE("Astrée", true),

	/** Coverage exported by LLVM (llvm-cov export), as JSON report. */
	LLVM("LLVM coverage", true);

	/** The name of the format as shown to users. */
	private final String readableName;

	/** Whether reports of this format may be uploaded through the report upload service. */
	private final boolean allowedForUpload;

	/** Constructor. */
	EReportFormat(String readableName, boolean allowedForUpload) {
		this.readableName = readableName;
		this.allowedForUpload = allowedForUpload;
	}

	/** Returns the name of the format as shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether reports of this format may be uploaded through the report upload service. */
	public boolean isAllowedForUpload() {
		return allowedForUpload;
	}
}
