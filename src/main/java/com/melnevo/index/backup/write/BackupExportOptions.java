package com.melnevo.index.backup.write;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Options of a backup export: what to export and where to write it. The setters return the options for chaining.
 */
public class BackupExportOptions implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Whether the global (non-project) data is exported. */
	private boolean exportGlobalData = false;

	/** Whether all projects are exported, regardless of {@link #includedProjects}. */
	private boolean includeAllProjects = false;

	/** The projects to export if not {@link #includeAllProjects}. */
	private final Set<String> includedProjects = new HashSet<>();

	/** Whether the instance's local crypto key is used to encrypt secrets instead of the default key. */
	private boolean useLocalCryptoKey = false;

	/** The URI or path of the backup target to write to. */
	private String backupTarget;

	/** Returns whether the global data is exported. */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Sets whether the global data is exported. */
	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	/** Sets whether all projects are exported. */
	public BackupExportOptions setIncludeAllProjects(boolean includeAllProjects) {
		this.includeAllProjects = includeAllProjects;
		return this;
	}

	/** Adds a project to export. */
	public BackupExportOptions addIncludedProject(String project) {
		includedProjects.add(project);
		return this;
	}

	/** Returns the explicitly included projects. */
	public Set<String> getAllIncludedProjects() {
		return includedProjects;
	}

	/** Returns whether the given project is exported. */
	public boolean isProjectIncluded(String project) {
		return includeAllProjects || includedProjects.contains(project);
	}

	/** Returns whether the instance's local crypto key is used. */
	public boolean isUseLocalCryptoKey() {
		return useLocalCryptoKey;
	}

	/** Sets whether the instance's local crypto key is used. */
	public BackupExportOptions setUseLocalCryptoKey(boolean useLocalCryptoKey) {
		this.useLocalCryptoKey = useLocalCryptoKey;
		return this;
	}

	/** Returns the URI or path of the backup target to write to. */
	public String getBackupTarget() {
		return backupTarget;
	}

	/** Sets the URI or path of the backup target to write to. */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}
}
