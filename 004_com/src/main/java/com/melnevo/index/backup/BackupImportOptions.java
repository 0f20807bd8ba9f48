package com.melnevo.index.backup;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings for an import of a backup. Backups can contain global instance data (such as scheduler settings) and data
 * about a project (such as baselines, result data and issue overrides). Import options define what is imported and how
 * the import is performed.
 */
public class BackupImportOptions implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Backup URIs to import from. */
	private final List<String> importUris = new ArrayList<>();

	/** Whether to import global instance data. */
	private boolean importGlobalData = false;

	/**
	 * Whether projects from the backup shall be automatically created if a project with the same name does not exist on
	 * the target instance.
	 */
	private boolean createProjects = true;

	/** Whether to skip validation during import. This can be used to work around errors during import. */
	private boolean skipValidation = false;

	/** Whether to repair external results during import. */
	private boolean repairExternalResults = false;

	/** Whether the imported instances shall be running in shadow mode after import is complete. */
	private boolean enableShadowMode = false;

	/** Whether to delete the backup files after the import is complete. */
	private boolean deleteAfterImport = false;

	/** Return whether metadata (user settings, archive data, ...) shall also be imported. */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** Returns the URIs to load backups from. */
	public List<String> getImportUris() {
		// This is the live list, not a copy. Order and duplicates are kept, and
		// BackupImportTrigger imports each entry in this order, so a duplicated URI is imported
		// twice.
		return importUris;
	}

	/**
	 * Adds a URI to load backups from.
	 *
	 * @see BackupImportOptions
	 */
	public BackupImportOptions addImportUri(URI importUri) {
		// Stored as a string to stay serializable. BackupTargetFactory re-parses it after turning
		// backslashes into '/'.
		importUris.add(importUri.toString());
		// Returning this lets setters chain. The defaults are createProjects true and every other
		// flag false.
		return this;
	}

	/**
	 * Sets whether metadata (user settings, archive data, ...) shall also be imported.
	 *
	 * @see BackupImportOptions
	 */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/**
	 * @see BackupImportOptions#createProjects
	 */
	public boolean isCreateProjects() {
		return createProjects;
	}

	/** @see BackupImportOptions#createProjects */
	public BackupImportOptions setCreateProjects(boolean createProjects) {
		this.createProjects = createProjects;
		return this;
	}

	/** @see BackupImportOptions#skipValidation */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/** @see BackupImportOptions#skipValidation */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	/** @see BackupImportOptions#repairExternalResults */
	public BackupImportOptions setRepairExternalResults(boolean repairExternalResults) {
		this.repairExternalResults = repairExternalResults;
		return this;
	}

	/** @see BackupImportOptions#repairExternalResults */
	public boolean isRepairExternalResults() {
		return repairExternalResults;
	}

	/** Indicate whether imported instances shall run in shadow mode. */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/**
	 * Sets whether to enable shadow mode after import.
	 *
	 * @see BackupImportOptions
	 */
	public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
		this.enableShadowMode = shadowMode;
		return this;
	}

	/** Whether to delete the imported files after importing. */
	public boolean isDeleteAfterImport() {
		// BackupImportTrigger reads this after the import and deletes every listed URI, whether or
		// not that import succeeded.
		return deleteAfterImport;
	}

	/** Whether to delete the imported files after importing. */
	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}
}
