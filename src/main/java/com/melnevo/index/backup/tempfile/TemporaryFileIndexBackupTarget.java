package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A {@link IBackupTarget} that keeps the backup as a file in the {@link TemporaryFileIndex}. Its URIs have the scheme
 * {@value #SCHEME} and the file name as scheme-specific part.
 */
public class TemporaryFileIndexBackupTarget implements IBackupTarget {

	/** The URI scheme of this target. */
	public static final String SCHEME = "index";

	/** The name of the file in the index. */
	private final String fileName;

	/** The index that stores the file. */
	private final TemporaryFileIndex fileIndex;

	/** Constructor. */
	public TemporaryFileIndexBackupTarget(URI uri, TemporaryFileIndex fileIndex) {
		this.fileName = uri.getSchemeSpecificPart();
		this.fileIndex = fileIndex;
	}

	/** Returns the URI of the temporary file with the given name. */
	public static URI buildURI(String fileName) {
		try {
			return new URI(SCHEME, fileName, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid temporary file name: " + fileName, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return fileIndex.writeFile(fileName);
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getInputStream() throws IOException {
		return fileIndex.readFile(fileName);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() throws IOException {
		fileIndex.deleteFile(fileName);
	}

	/** Temporary files are not kept as local files. */
	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}

	/** The temporary file index keeps single files only, so there are no other backups in the same location. */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		for (BackupInfo backupInfo : backupInfos) {
			fileIndex.deleteFile(backupInfo.getBackupIdentifier());
		}
	}
}
