package com.melnevo.index.repository.sap.abapsystem;

/**
 * Indicates whether a full update of the repository should be performed or only
 * an incremental one. In incremental mode, only the Code Inspector will be
 * executed for the changed code, not for the whole Repository.
 */
public enum EUpdateMode {

	/** First status after connection setup from Melnevo */
	INITIAL(true, false, true, true),

	/** Incremental update */
	INCREMENT(false, true, true, true),

	/**
	 * <em>Full</em> update which means an asynchronous BGRFC RFC call and not
	 * <em>Full</em> status in Melnevo.
	 */
	FULL(true, true, false, false),

	/** Recovery update without running Code Inspector */
	RECOVERY(true, false, true, true);

	/** Whether full export should be fetched from Melnevo */
	public final boolean fetchFullExport;

	/** Whether Code Inspector should be executed */
	public final boolean enableCodeInspector;

	/** Whether test coverage should be included */
	public final boolean includeTestCoverage;

	/** Whether unmodified parts of the export should also be written */
	public final boolean archiveUnmodifiedExports;

	/** Constructor */
	private EUpdateMode(boolean fetchFullExport, boolean enableCodeInspector, boolean includeTestCoverage,
			boolean archiveUnmodifedExports) {
		// Argument order is fetchFullExport, enableCodeInspector, includeTestCoverage,
		// archiveUnmodifiedExports. For example, FULL(true, true, false, false) fetches the full
		// export with Code Inspector, but without test coverage and without archiving unmodified
		// parts. INITIAL and RECOVERY carry identical flags.
		this.fetchFullExport = fetchFullExport;
		this.enableCodeInspector = enableCodeInspector;
		this.includeTestCoverage = includeTestCoverage;
		this.archiveUnmodifiedExports = archiveUnmodifedExports;
	}

}
