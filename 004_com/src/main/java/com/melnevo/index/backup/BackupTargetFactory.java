package com.melnevo.index.backup;

import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for {@link IBackupTarget}s. Can create a {@link IBackupTarget} object for a specific configured URL.
 */
public class BackupTargetFactory {

	/** Schemes that URIs can have. */
	public static final Set<String> SUPPORTED_SCHEMES =
			new HashSet<>(Arrays.asList("file", "s3+http", "s3+https"));

	/** Returns an intermediary for the given URI. */
	public static IBackupTarget getTargetForUri(String uriString, ExternalCredentialsIndex externalCredentialsIndex,
												TemporaryFileIndex fileIndex) throws StorageException {
		// URI.create throws IllegalArgumentException for strings that still have invalid URI
		// syntax after separator normalization.
		URI uri;
		try {
			uri = URI.create(normalizeSeparators(uriString));
		} catch (IllegalArgumentException e) {
			return new LocalFileBackupTarget(uriString);
		}
		String scheme = uri.getScheme();

		// Scheme matching ignores case, and a plain path has no scheme. "C:\b\x.zip" parses with
		// scheme "C", matches nothing, and falls through to the original string as a local path.
		if ("file".equalsIgnoreCase(scheme)) {
			return new LocalFileBackupTarget(uri.getPath());
		}
		if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme)) {
			return new S3BackupTarget(uri, externalCredentialsIndex);
		}
		if ("index".equalsIgnoreCase(scheme)) {
			return new TemporaryFileIndexBackupTarget(uri, fileIndex);
		}
		//If the scheme is unknown, the string is used as-is as a local path
		return new LocalFileBackupTarget(uriString);
	}

	/** Normalize the URI string to always use forward slashes. */
	public static String normalizeSeparators(String uriString) {
		// For example, "C:\backups\x.zip" becomes "C:/backups/x.zip".
		return uriString.replace('\\', '/');
	}
}
