package com.melnevo.index.testimpact;

import java.io.Serializable;

import org.solmerio.engine.index.shared.InternalProjectId;

/**
 * A manual test run in an SAP system whose testwise coverage is still to be fetched from the
 * system, or was fetched. Once fetched, it holds the coverage report and the log of its
 * processing in the SAP system.
 */
public class ManualSapTestInfo implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Separates the parts of the key. */
	private static final String KEY_SEPARATOR = "/";

	/** The id of the project the coverage belongs to. */
	private final InternalProjectId projectId;

	/** The SAP user who executed the test. */
	private final String executingUser;

	/** The time the test started, in milliseconds since the epoch. */
	private final long startTimestamp;

	/** The fetched testwise coverage report, or <code>null</code> while it is not fetched. */
	private String report;

	/** The log of the report's processing in the SAP system, or <code>null</code>. */
	private String logMessagesAfterProcessing;

	/** Constructor. */
	public ManualSapTestInfo(InternalProjectId projectId, String executingUser, long startTimestamp) {
		this.projectId = projectId;
		this.executingUser = executingUser;
		this.startTimestamp = startTimestamp;
	}

	/** Returns the key that identifies the test run, in the index and towards the SAP system. */
	public String makeKey() {
		return projectId + KEY_SEPARATOR + executingUser + KEY_SEPARATOR + startTimestamp;
	}

	/** Returns the id of the project the coverage belongs to. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Returns the SAP user who executed the test. */
	public String getExecutingUser() {
		return executingUser;
	}

	/** Returns the time the test started, in milliseconds since the epoch. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the fetched report, or <code>null</code> while it is not fetched. */
	public String getReport() {
		return report;
	}

	/** Sets the fetched report. */
	public void setReport(String report) {
		this.report = report;
	}

	/** Sets the log of the report's processing in the SAP system. */
	public void setLogMessagesAfterProcessing(String logMessagesAfterProcessing) {
		this.logMessagesAfterProcessing = logMessagesAfterProcessing;
	}
}
