package com.melnevo.index.backup;

/**
 * The versions of the file layout inside a backup zip. Constants are declared oldest first, as readers migrate a
 * backup through all versions newer than the one it was written with.
 */
public enum EBackupZipFileVersion {

	/** The first file layout, also assumed for backups that carry no version entry. */
	FILE_VERSION_V1;

	/** The version written by the current backup writer. */
	public static final EBackupZipFileVersion CURRENT_VERSION = FILE_VERSION_V1;

	/**
	 * Migrates a zip entry name written in the layout of the previous version to the layout of this version. The
	 * first version has no predecessor, so its names stay as they are.
	 */
	public String migrateEntryName(String entryName) {
		return entryName;
	}
}
