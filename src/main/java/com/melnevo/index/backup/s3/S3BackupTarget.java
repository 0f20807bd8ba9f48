package com.melnevo.index.backup.s3;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;

/**
 * Backup target in an S3 bucket, given by a URI with scheme "s3+http" or "s3+https". This build contains no S3 client
 * library: {@link #validate()} reports this, and every transfer fails with an {@link IOException}.
 */
public class S3BackupTarget implements IBackupTarget {

	/** The URI of the backup. */
	private final URI uri;

	/** Constructor. The credentials index would supply the S3 account credentials. */
	public S3BackupTarget(URI uri, ExternalCredentialsIndex externalCredentialsIndex) {
		this.uri = uri;
	}

	/** Returns the message that S3 is not supported by this build. */
	private String getUnsupportedMessage() {
		return "Cannot use the S3 backup target " + uri + ": this build contains no S3 client library.";
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return getUnsupportedMessage();
	}

	/** {@inheritDoc} */
	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException(getUnsupportedMessage());
	}

	/** {@inheritDoc} */
	@Override
	public InputStream getInputStream() throws IOException {
		throw new IOException(getUnsupportedMessage());
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupFile() throws IOException {
		throw new IOException(getUnsupportedMessage());
	}

	/** {@inheritDoc} */
	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		throw new IOException(getUnsupportedMessage());
	}

	/** {@inheritDoc} */
	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		throw new IOException(getUnsupportedMessage());
	}
}
