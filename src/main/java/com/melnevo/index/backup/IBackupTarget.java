package com.melnevo.index.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;

/**
 * A location that a backup zip is written to or read from, e.g. a local file, an S3 bucket or another instance.
 */
public interface IBackupTarget {

	/** Returns {@code null} if the backup target is accessible, or an error message otherwise. */
	default String validate() {
		return null;
	}

	/** Returns a stream that the backup is written to. */
	OutputStream getOutputStream() throws IOException;

	/** Returns a stream that the backup is read from. */
	InputStream getInputStream() throws IOException;

	/**
	 * Called after the backup was written completely to the stream of {@link #getOutputStream()}. Targets that need
	 * to finish the transfer (e.g. an upload) do so here.
	 */
	default void completeBackup() throws IOException {
		// nothing to do for targets that write directly
	}

	/** Deletes the backup file of this target. */
	void deleteBackupFile() throws IOException;

	/** Returns the backup as a local file, if the target keeps it as one. */
	Optional<File> getLocalFile();

	/**
	 * Returns the backups in the same location as this target that belong to the backup described by the given
	 * location info.
	 */
	List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException;

	/** Deletes the given backups, which were returned by {@link #getBackupsInSameLocation(BackupLocationInfo)}. */
	void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException;

	/** Creates a new temporary file for a backup, which is deleted when the JVM exits. */
	static File getTemporaryFile() {
		try {
			File file = File.createTempFile("backup", ".zip");
			// the file must not exist, as backup targets refuse to overwrite existing files
			if (!file.delete()) {
				throw new IOException("Could not prepare temporary backup file " + file);
			}
			file.deleteOnExit();
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException("Could not create temporary backup file: " + e.getMessage(), e);
		}
	}
}
