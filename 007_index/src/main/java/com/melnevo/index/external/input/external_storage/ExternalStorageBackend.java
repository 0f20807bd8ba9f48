/*
 * Immutable, serializable record describing one external storage backend: its name, which
 * ExternalStorageBackendIndex uses as the storage key, plus the credentials name, protocol, bucket
 * or repository, upload path prefix and the S3 credentials-process flag.
 */
package com.melnevo.index.external.input.external_storage;

import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Data class which models an external storage backend for storing incoming
 * coverage data from external tools outside our platform.
 */
public record ExternalStorageBackend(String externalStorageBackendName, String credentialsName,
									 EExternalStorageBackendProtocol backendProtocol, String repositoryOrBucketName,
									 String uploadPathPrefix, boolean useS3CredentialsProcess) implements Serializable {

	private static final long serialVersionUID = 1;

	public ExternalStorageBackend(String externalStorageBackendName, String credentialsName,
								  EExternalStorageBackendProtocol backendProtocol, String repositoryOrBucketName,
								  String uploadPathPrefix, boolean useS3CredentialsProcess) {
		this.externalStorageBackendName = externalStorageBackendName;
		this.credentialsName = credentialsName;
		this.backendProtocol = backendProtocol;
		this.repositoryOrBucketName = repositoryOrBucketName;
		// Only the upload path prefix is transformed: it is passed through StringUtils.strip with
		// "/" before being stored, so uploadPathPrefix() returns the stripped form rather than the
		// constructor argument.
		this.uploadPathPrefix = StringUtils.strip(uploadPathPrefix, "/");
		this.useS3CredentialsProcess = useS3CredentialsProcess;

	}

}
