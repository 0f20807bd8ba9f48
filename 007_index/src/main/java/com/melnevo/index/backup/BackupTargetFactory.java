/*
 * Chooses the backup target implementation from the scheme of a location string, routing read and
 * write requests through one dispatcher. A string that does not parse as a URI, has no scheme or
 * has an unrecognised scheme is treated as a local file path. This lets plain paths and Windows
 * paths work without a file: prefix.
 */
package com.melnevo.index.backup;

import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.instance.InstanceBackupTarget;
import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Instantiates a {@link IBackupTarget} for the given backup location. */
public class BackupTargetFactory {

	/** Creates a backup target to read a backup from. */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, null, false);
	}

	/** Creates a backup target to read a backup from. */
	public static IBackupTarget getReadTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials credentials) throws StorageException {
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, credentials, false);
	}

	/** Creates a backup target to write a backup to. */
	public static IBackupTarget getWriteTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex) throws StorageException {
		// Passes no instance credentials, so a ts+ location always fails here with a
		// StorageException.
		return getTarget(uriOrPath, externalCredentialsIndex, fileIndex, null, true);
	}

	/** Creates a backup target either for reading or for writing. */
	private static IBackupTarget getTarget(String uriOrPath, ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex, InstanceCredentials instanceCredentials, boolean writeTarget)
			throws StorageException {
		// A Windows path such as C:\backup\a.zip normalizes to C:/backup/a.zip and parses with
		// scheme 'c'; that scheme matches no branch and falls through to the local path below.
		Optional<URI> optionalUri = createUriIfValid(uriOrPath);
		if (optionalUri.isPresent()) {
			String scheme = optionalUri.get().getScheme();
			if ("file".equalsIgnoreCase(scheme)) {
				// The URI path is used here, so for file:/tmp/a.zip the target receives
				// /tmp/a.zip.
				return getLocalFileBackupTargetForPath(optionalUri.get().getPath(), writeTarget);
			} else if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme)) {
				return new S3BackupTarget(optionalUri.get(), externalCredentialsIndex);
			} else if ("ts+http".equalsIgnoreCase(scheme) || "ts+https".equalsIgnoreCase(scheme)) {
				// Only ts+ locations need instance credentials; the S3 branch uses the external
				// credentials index instead.
				if (instanceCredentials == null) {
					String message = "Credentials are required for a remote instance backup location.";
					throw new StorageException(message, new IllegalArgumentException(message));
				}
				return new InstanceBackupTarget(optionalUri.get(), instanceCredentials);
			} else if ("index".equalsIgnoreCase(scheme)) {
				return new TemporaryFileIndexBackupTarget(optionalUri.get(), fileIndex);
			}
		}

		// Reached for unparsable strings, for a missing scheme (getScheme returns null, which
		// equalsIgnoreCase rejects) and for unknown schemes; the original, un-normalized string is
		// passed on.
		return getLocalFileBackupTargetForPath(uriOrPath, writeTarget);
	}

	private static Optional<URI> createUriIfValid(String uriOrPath) {
		try {
			URI uri = URI.create(normalizeSeparators(uriOrPath));
			return Optional.of(uri);
		} catch (IllegalArgumentException e) {
			// For example, a path containing a space makes URI.create throw, which here just
			// selects the local-file fallback.
			return Optional.empty();
		}
	}

	private static IBackupTarget getLocalFileBackupTargetForPath(String path, boolean writeTarget)
			throws StorageException {
		try {
			return new LocalFileBackupTarget(path, writeTarget);
		} catch (IOException e) {
			// Wrapped so that callers of the factory deal with StorageException only.
			throw new StorageException(e.getMessage(), e);
		}
	}

	/** Transforms windows separators to URI forward slash separators. */
	public static String normalizeSeparators(String uriString) {
		return uriString.replace('\\', '/');
	}

}
