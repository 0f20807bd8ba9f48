package com.melnevo.index.backup;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Object that contains the latest updated information regarding a {@link BackupImportOptions}. */
@ExportToJavaScript
public class BackupImportStatus implements Serializable {
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Status enum holds the current status of a {@link BackupImportOptions}. */
	public enum EImportStatus {
		/** Indicates the import is still in progress. */
		IN_PROGRESS,
		/** Indicates the import completed successfully. */
		SUCCESS,
		/** Indicates the import process has failed. */
		FAILURE
	}

	/** The current import status. */
	private EImportStatus status = EImportStatus.IN_PROGRESS;

	/** A textual status message. */
	private String statusMessage = "Waiting for import to be scheduled";

	/** Keeps the latest list of project import progress. */
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** A list of logging events for the import. */
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/** The {@link BackupImportOptions} that is currently being imported. */
	private final BackupImportOptions backupImportOptions;

	/** Projects that were imported during this import. */
	private final Set<String> importedProjects = new HashSet<>();

	/** The date the import was started. */
	private final Date startDate;

	/** Creates an instance of {@link BackupImportStatus}. */
	public BackupImportStatus(BackupImportOptions backupImportOptions) {
		this.backupImportOptions = backupImportOptions;
		// Fixed at construction, so this marks when the status was created, which can be earlier
		// than when the trigger actually runs.
		this.startDate = DateUtils.getNow();
	}

	/** Return the {@link BackupImportOptions}. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the status message. */
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets the status message. */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** Returns the {@link EImportStatus}. */
	public EImportStatus getStatus() {
		return status;
	}

	/** Sets the {@link EImportStatus}. */
	public void setStatus(EImportStatus status) {
		this.status = status;
	}

	/** Returns the date the import was started. */
	public Date getStartDate() {
		return startDate;
	}

	/** Returns the list of project import progress. */
	public List<ImportProgress> getProjectProgress() {
		// Live list. Additions made through it are part of the next serialized status.
		return projectProgress;
	}

	/** Return the logs. */
	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/** Add an info message log. */
	void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Add an error message log. */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	/** Adds a logging event. */
	private void addLoggingEvent(String message, ELogLevel logLevel) {
		// The timestamp is epoch milliseconds at the moment of logging.
		logs.add(new LoggingEventTransport("Backup import", message, logLevel, DateUtils.getNow().getTime()));
	}

	/** Returns the progress from the given project. */
	public ImportProgress getOrCreateProjectStatus(String projectId) {
		// Linear search by project id. If none matches, a new entry is appended, so repeated calls
		// with the same id return the same object. A null projectId throws NullPointerException.
		return projectProgress.stream()
				.filter(progress -> projectId.equals(progress.project))
				.findFirst().orElseGet(() -> {
					ImportProgress progress = new ImportProgress(projectId);
					projectProgress.add(progress);
					return progress;
				});
	}

	/** Status of a single project import. */
	public static class ImportProgress implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1;

		/** The name of the project to which the {@link BackupImportOptions} belongs to. */
		private final String project;

		/** Indicates the import status for a specific project. */
		private EImportStatus status = EImportStatus.IN_PROGRESS;

		/** A textual status message for the project status. */
		private String statusMessage = "Importing...";

		/** A list of logs for the project import status. */
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/** True if we already logged that we discovered unconfigured checks. */
		@XStreamOmitField
		private boolean loggedUnconfiguredCheck = false;

		/** Creates an instance of {@link ImportProgress}. */
		public ImportProgress(String project) {
			this.project = project;
		}

		/** Return the project name. */
		public String getProject() {
			return project;
		}

		/** Returns the {@link EImportStatus}. */
		public EImportStatus getStatus() {
			return status;
		}

		/** Sets the {@link EImportStatus}. */
		public void setStatus(EImportStatus status) {
			this.status = status;
		}

		/** Returns the status message of a specific project. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** Sets the status message of a specific project. */
		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}

		/** Returns the list of logging events of a specific project. */
		public List<LoggingEventTransport> getLogs() {
			return logs;
		}

		/** Logs an error and transitions to a failed state. */
		public void logError(String message) {
			// Marks this project FAILURE. finish() then reports the whole import as FAILURE.
			status = EImportStatus.FAILURE;
			statusMessage = "Import failed!";
			logs.add(new LoggingEventTransport("Backup import", message, ELogLevel.ERROR,
					DateUtils.getNow().getTime()));
		}

		/** Adds a warning message. */
		private void warn(String message) {
			logs.add(new LoggingEventTransport("Backup import", message, ELogLevel.WARN,
					DateUtils.getNow().getTime()));
		}

		/**
		 * Log a warning message that we found unconfigured checks and logs the list of unconfigured checks. Since this
		 * might result in a long list of messages, the warning itself is only logged once.
		 */
		public void logUnconfiguredCheck(String analysisProfile, String checkReadableName) {
			// XStream skips this flag, so a copy restored through XStream starts at false and may
			// log the header warning again.
			if (!loggedUnconfiguredCheck) {
				loggedUnconfiguredCheck = true;
				warn("The backup contains analysis profiles that were last edited with an older version of Melnevo. "
						+ "There are new checks available in this version that could be enabled in the imported analysis profiles. "
						+ "Following is a list of new checks that could be enabled (via Projects -> Analysis Profiles).");
			}

			warn("New check available for analysis profile '" + analysisProfile + "': " + checkReadableName);
		}
	}

	/** Sets the {@link EImportStatus} from all the project uploads. */
	public void finish() {
		//If some projects had errors on them, we mark the import as a failure
		if (status != EImportStatus.FAILURE) {
			// The maximum follows enum declaration order, IN_PROGRESS < SUCCESS < FAILURE. Any
			// failed project gives FAILURE. SUCCESS plus IN_PROGRESS gives SUCCESS. No projects
			// gives SUCCESS. Reordering the constants changes this result.
			status = projectProgress.stream()
					.map(ImportProgress::getStatus)
					.max(Comparator.naturalOrder())
					.orElse(EImportStatus.SUCCESS);
		}
		// This is set even when the status is FAILURE.
		this.statusMessage = "Backup import finished";
	}

	/** Adds an imported project's name to the set of imported projects. */
	public void addImportedProject(String projectId) {
		importedProjects.add(projectId);
	}

	/** Returns the set of imported projects. */
	public Set<String> getImportedProjects() {
		// A read-only view; later additions remain visible through it.
		return CollectionUtils.asUnmodifiable(importedProjects);
	}
}
