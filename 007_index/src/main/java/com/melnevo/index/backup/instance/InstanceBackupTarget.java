package com.melnevo.index.backup.instance;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;

/**
 * A {@link IBackupTarget} that acts remotely on a Melnevo instance. It creates and downloads backups for the
 * indicated backup ID.
 */
public class InstanceBackupTarget implements IBackupTarget {

	/** The prefix for instance backups. */
	public static final String PREFIX = "ts+";

	/** Service to interact with a remote Melnevo instance. */
	private interface IBackupExportService {

		/** Returns the {@link BackupExportStatus} of a remote backup. */
		@GET("status")
		Call<BackupExportStatus> getStatus();

		/** Checks if the connection to the remote instance is possible. */
		@HEAD("status")
		Call<Void> getStatusHead();

		/** Downloads the remote backup as a ZIP file. */
		@GET("download")
		Call<ResponseBody> download();

		/** Checks if the connection to the remote instance is possible. */
		@HEAD("download")
		Call<Void> getDownloadHead();

	}

	/** The backup ID to be exported or downloaded. */
	private final String backupId;

	/** Client to the remote Melnevo. */
	private final IBackupExportService exportService;

	/** Creates a new instance that acts on the given instance URL for the backup ID. */
	public InstanceBackupTarget(URI uri, InstanceCredentials instanceCredentials)
			throws StorageException {
		String uriString = uri.toString();

		// The URI must start with PREFIX.
		if (!uriString.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
			throw new StorageException("InstanceBackupTarget uri needs to start with %s.".formatted(PREFIX));
		}

		uriString = uriString.substring(PREFIX.length());
		backupId = uriString.substring(uriString.lastIndexOf('/') + 1);

		// The "status" and "download" requests are made relative to this stripped URL.
		exportService = RestClientUtils
				.get(uriString, instanceCredentials.getUsername(), instanceCredentials.getApiToken(), "Melnevo")
				.create(IBackupExportService.class);
	}

	/** Returns {@code null} iff the backup is accessible. */
	@Override
	public String validate() {
		try {
			// HEAD requests check access without transferring the backup; only 401 and 403 count
			// as failures, so codes such as 404 or 500 still pass.
			if (isNotAuthenticated(exportService.getStatusHead().execute().code())) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			if (isNotAuthenticated(exportService.getDownloadHead().execute().code())) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
		} catch (IOException e) {
			// Covers an IOException from either request.
			return  "The remote melnevo instance is not reachable.";
		}

		return null;
	}

	private static boolean isNotAuthenticated(int code) {
		return code == 401 || code == 403;
	}

	/** Writing to a remote instance is not supported. */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// This target is read-only; requesting a write stream always fails.
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	/** Waits until the remote backup is no longer in progress and downloads it if it succeeded. */
	@Override
	public InputStream getInputStream() throws IOException {
		// Wait for the backup creation job to finish.
		BackupExportStatus status;
		try {
			// Repeats the status request until the predicate returns true, i.e. the status is no
			// longer IN_PROGRESS; 10 seconds is passed as the interval. A missing body aborts
			// polling with an IOException.
			status = RestClientUtils.executeRepeatedly(exportService.getStatus(),
					response -> {
						if (response.body() == null) {
							throw new IOException("Response is null");
						}
						return response.body().getStatus() != EBackupStatus.IN_PROGRESS;
					}, 10, TimeUnit.SECONDS);
		} catch (ServiceCallException e) {
			throw new IOException(e);
		}

		// Every finished state other than SUCCESS is treated as a failure.
		if (status.getStatus() != EBackupStatus.SUCCESS) {
			throw new IOException("The backup could not be created at the remote instance");
		}

		// Download the backup.
		Response<ResponseBody> response = exportService.download().execute();
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				// The caller owns this stream and must close it to release the HTTP response.
				return new BufferedInputStream(body.byteStream());
			}
		}

		// Reached on a non-2xx response or an empty body.
		throw new IOException("The backup could not be downloaded from the remote instance");
	}

	/** Deleting a backup of a remote instance is not supported. */
	@Override
	public void deleteBackupFile() {
		// Intentionally empty.
	}

	/** Instance backups are not represented as local files. */
	@Override
	public Optional<File> getLocalFile() {
		return Optional.empty();
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// No listing is possible, so backup cleanup finds nothing here.
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Intentionally empty.
	}
}
