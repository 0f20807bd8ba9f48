package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

/**
 * An export of ABAP code that was scheduled to run asynchronously (as background job) in an SAP system and whose result
 * has not been fetched yet.
 */
public class AsynchronousAbapExport implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the SAP system configuration the export was scheduled for. */
	public final String configurationId;

	/** The id of the background job (function unit) in the SAP system. */
	public final String functionUnitId;

	/** The point in time the export was scheduled. */
	public final Instant scheduleTime;

	/** Constructor. */
	public AsynchronousAbapExport(String configurationId, String functionUnitId, Instant scheduleTime) {
		this.configurationId = configurationId;
		this.functionUnitId = functionUnitId;
		this.scheduleTime = scheduleTime;
	}

	/** Returns the key of the export in the {@link AsynchronousAbapExportIndex}: the id of the background job. */
	public String getKey() {
		return functionUnitId;
	}
}
