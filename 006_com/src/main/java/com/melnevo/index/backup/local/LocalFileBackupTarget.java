/*
 * Stores a backup as one ZIP file on a filesystem path and finds or removes other ZIP backups in
 * the same directory. The constructor fixes the file once: a temporary file when no path is given,
 * otherwise the path with a .zip suffix ensured. The stream, delete and local-file methods all
 * work on that one file. getBackupsInSameLocation scans the file's directory and keeps the ZIPs
 * that the given BackupLocationInfo accepts. deleteBackupsInSameLocation takes such BackupInfo
 * entries back and uses their identifiers, which are absolute paths, as the files to delete.
 */
package com.melnevo.index.backup.local;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link IBackupTarget} that stores data to a file in a local (or shared)
 * filesystem.
 */
public class LocalFileBackupTarget implements IBackupTarget {

	private static final Logger LOGGER = LogManager.getLogger();

	private final File file;

	public LocalFileBackupTarget(String backupPath) {
		// A null or empty path gets a temporary file from IBackupTarget instead of failing.
		if (StringUtils.isEmpty(backupPath)) {
			file = IBackupTarget.getTemporaryFile();
		} else {
			file = getBackupFile(backupPath);
		}
	}

	/** Ensures that the file has a {@code .zip} file extension. */
	private static File getBackupFile(String backupPath) {
		// The suffix check ignores case, so "backup.ZIP" is kept as is and "backup" becomes
		// "backup.zip".
		if (!backupPath.toLowerCase().endsWith(".zip")) {
			backupPath += ".zip";
		}
		return new File(backupPath);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Refuses to overwrite an existing backup, so each write needs a fresh path, for example
		// one made unique by a timestamp.
		if (file.exists()) {
			throw new IOException("A backup with the given path already exists.");
		}
		// Creates missing parent directories so that a new nested backup path can be written.
		FileSystemUtils.ensureParentDirectoryExists(file);
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	@Override
	public void deleteBackupFile() throws IOException {
		FileSystemUtils.deleteFile(file);
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new MarkableFileInputStream(new FileInputStream(this.getLocalFile().get()));
	}

	@Override
	public Optional<File> getLocalFile() {
		return Optional.of(file);
	}

	/** Returns all .zip files in the parent directory of this backup file. */
	private File[] getBackupFiles() {
		// The absolute form is needed because a bare relative name such as "backup.zip" has no
		// parent File and would give null here.
		File backupFolder = file.getAbsoluteFile().getParentFile();
		File[] zipsInFolder = backupFolder.listFiles(new FileExtensionFilter("zip"));
		// listFiles returns null when the folder does not exist or cannot be read, and this turns
		// that into an empty result.
		if (zipsInFolder == null) {
			return new File[0];
		} else {
			return zipsInFolder;
		}
	}

	/** Examines all zip files in the same folder as the given backup. */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		File[] zipsInFolder = getBackupFiles();

		List<BackupInfo> backupInfos = new ArrayList<>();

		for (File zipFile : zipsInFolder) {
			// The absolute path becomes the backup identifier, which deleteBackupsInSameLocation
			// later passes back to new File.
			BackupInfo backupInfo = new BackupInfo(zipFile.getAbsolutePath(), zipFile.lastModified());

			if (backupLocationInfo.isBackupsOfCurrentMelnevoInstance(backupInfo)) {
				backupInfos.add(backupInfo);
			}
		}

		return backupInfos;
	}

	/** Deletes the given zip files. */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Mapping to a set removes duplicate paths, so each file gets only one delete attempt.
		Set<String> filesToDelete = CollectionUtils.mapToSet(backupInfos, BackupInfo::getBackupIdentifier);
		for (String file : filesToDelete) {
			// A failed delete is only logged, so the remaining files are still processed and the
			// caller gets no exception.
			if (!new File(file).delete()) {
				LOGGER.warn("Unable to delete backup Zip file: " + file);
			}
		}
	}
}
