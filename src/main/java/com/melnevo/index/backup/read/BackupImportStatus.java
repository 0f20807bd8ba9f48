package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The status of a backup import run: the options it runs with, the progress of every imported project (and of the
 * global data) and the projects that were imported.
 */
public class BackupImportStatus extends BackupStatusBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The options of the import. */
	private final BackupImportOptions backupImportOptions;

	/** The progress of every project of the import, in the order in which they were first reported. */
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** The IDs of the projects that were imported. */
	private final Set<String> importedProjects = new HashSet<>();

	/** Constructor. */
	public BackupImportStatus(BackupImportOptions backupImportOptions) {
		this.backupImportOptions = backupImportOptions;
	}

	/** Returns the options of the import. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the progress of every project of the import (the live list). */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/** Returns the progress of the given project, creating and adding it if there is none yet. */
	public ImportProgress getOrCreateProjectStatus(String projectId) {
		for (ImportProgress progress : projectProgress) {
			if (projectId.equals(progress.getProject())) {
				return progress;
			}
		}
		ImportProgress progress = new ImportProgress(projectId);
		projectProgress.add(progress);
		return progress;
	}

	/** Records that the given project was imported. */
	public void addImportedProject(String projectId) {
		importedProjects.add(projectId);
	}

	/** Returns the IDs of the imported projects (read-only). */
	public Set<String> getImportedProjects() {
		return Collections.unmodifiableSet(importedProjects);
	}

	/**
	 * Ends the import: unless the import already failed, its status becomes the worst status of its projects
	 * ({@link EBackupStatus#FAILURE} if any project failed), or {@link EBackupStatus#SUCCESS} if there are none.
	 */
	public void finish() {
		if (getStatus() != EBackupStatus.FAILURE) {
			setStatus(projectProgress.stream().map(ImportProgress::getStatus).max(Comparator.naturalOrder())
					.orElse(EBackupStatus.SUCCESS));
		}
		setStatusMessage("Backup import finished");
	}

	/** The import progress of a single project (or of the global data). */
	public static class ImportProgress extends BackupStatusBase {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The ID of the project. */
		private final String project;

		/** Whether the notice about unconfigured checks was logged already. */
		@XStreamOmitField
		private boolean loggedUnconfiguredCheck = false;

		/** Constructor. */
		public ImportProgress(String project) {
			this.project = project;
			setStatusMessage("Importing...");
		}

		/** Returns the ID of the project. */
		public String getProject() {
			return project;
		}

		/** Adds a warning-level log entry. */
		public void warn(String message) {
			getLogs().add(
					new LoggingEventTransport("Backup import", message, ELogLevel.WARN, DateUtils.getNow().getTime()));
		}

		/** Marks the project import as failed with the given message, which is also logged as an error. */
		public void setFailed(String message) {
			setStatusAndMessage(EBackupStatus.FAILURE, message);
			error(message);
		}

		/**
		 * Logs that the backup contains an analysis profile for which the given check of the given analysis group is
		 * available but not configured. The explaining notice before the list of such checks is logged only once.
		 */
		public void logUnconfiguredCheck(String analysisProfile, String checkReadableName, String analysisGroup) {
			if (!loggedUnconfiguredCheck) {
				loggedUnconfiguredCheck = true;
				warn("The backup contains analysis profiles that were last edited with an older version of Melnevo. "
						+ "There are new checks available in this version that could be enabled in the imported analysis profiles. "
						+ "Following is a list of new checks that could be enabled (via Projects -> Analysis Profiles).");
			}
			warn("New check available for analysis profile '" + analysisProfile + "' in group '" + analysisGroup + "': "
					+ checkReadableName);
		}
	}
}
