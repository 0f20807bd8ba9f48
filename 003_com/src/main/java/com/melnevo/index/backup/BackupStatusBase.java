package com.melnevo.index.backup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Captures the state of a backup write or read run. Must be serializable. It
 * must not contain any reference to any store, index, or similar.
 */
public abstract class BackupStatusBase implements Serializable {

	/**
	 * Status objects are serialized, so every field must stay serializable and hold no store or
	 * index reference.
	 */
	private static final long serialVersionUID = 1L;

	/** Current status of the backup creation */
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** Current status message */
	private String statusMessage = "Waiting to be scheduled";

	/** Logs which appeared during the backup creation. */
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/** The date when the backup creation started. */
	private final Date startDate = DateUtils.getNow();

	/** Constructor */
	protected BackupStatusBase() {
		// base constructor is called by subclasses
	}

	/** Returns the status message. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets the current status message. */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** Sets the current status and status message. */
	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		// Sets both together so a reader never sees a new status paired with the old message.
		this.status = status;
		this.statusMessage = statusMessage;
	}

	/** Return the status of the current backup */
	public EBackupStatus getStatus() {
		return status;
	}

	/** Set the current status of the backup task */
	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	/** Returns the date the backup exporting started */
	public Date getStartDate() {
		// The time this object was constructed, which may precede the actual start of the run.
		return startDate;
	}

	/** Get the logs that appeared during the export or import. */
	public List<LoggingEventTransport> getLogs() {
		// Returns the internal list itself, so changes by callers affect this status.
		return logs;
	}

	/** Convenience method to add an info-level log entry */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Convenience method to add an error-level log entry */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	/**
	 * Every entry gets the same source label and the current time in epoch milliseconds.
	 */
	private void addLoggingEvent(String message, ELogLevel logLevel) {
		logs.add(new LoggingEventTransport("Backup import", message, logLevel, DateUtils.getNow().getTime()));
	}

}
