/*
 * Serves a finished backup export as a ZIP download from the temporary file store. The request id
 * is checked first against the temporary file index and then against the export status index,
 * which is keyed by the same id. The permissions are checked against the options stored with that
 * status, not against anything in the request. Only a backup whose status is SUCCESS is streamed;
 * running or failed exports answer with 400.
 */
package com.melnevo.service.admin.backup;

import com.google.common.base.Preconditions;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.io.InputStream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.MediaTypeExtension;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Allows to download a backup that has been exported without a path to the local disk.
 */
@Path("api/backup/download")
public class BackupDownloadService extends ApiBase {

	/** Download backup */
	@GET
	@Path("{backupId}")
	@Operation(summary = "Download backup", description = "Allows downloading a Melnevo backup from the temporary file store.", tags = "Backup")
	@RequiresNoPermission(description = "The user needs to have 'Backup Global Data' when the backup contains global data and 'Backup Project Data' for all projects contained in the backup.")
	public Response getBackup(@PathParam("backupId") String id) throws StorageException, ServiceException {

		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);
		// An id with no stored file yields 404 before any status lookup, so the status index is
		// only read for ids that have a file.
		if (!fileIndex.fileExists(id)) {
			throw new NotFoundException("Unknown backup id: " + id);
		}

		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class, null);
		// The status entry holds the options the export was started with, and these drive both the
		// permission check and the status checks below.
		BackupExportStatus exportStatus = exportStatusIndex.getValue(id);

		BackupExportOptions exportOptions = exportStatus.getBackupExportOptions();
		// The caller must be allowed to back up global data if the export included it, and to back
		// up every project the export included, whoever started it.
		getPermissions().checkBackupPermissions(exportOptions.isExportGlobalData(),
				exportOptions.getAllIncludedProjects());

		// Rejecting running and failed exports keeps a partial or broken file from being served as
		// a download.
		if (exportStatus.getStatus() == EBackupStatus.IN_PROGRESS) {
			throw new BadRequestException("The backup is still in progress!");
		} else if (exportStatus.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException("Backup creation failed!");
		}
		// Any status left after the two rejections must be SUCCESS, otherwise this fails with an
		// illegal state instead of serving the file.
		Preconditions.checkState(exportStatus.getStatus() == EBackupStatus.SUCCESS);

		// The file is opened only when the container writes the response body, and
		// try-with-resources closes the input stream once the copy ends.
		StreamingOutput streamingOutput = os -> {
			try (InputStream inputStream = fileIndex.readFile(id)) {
				FileSystemUtils.copy(inputStream, os);
			}
		};
		// The download name is the id plus ".zip", e.g. "melnevo-backup_<date>.zip".
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaTypeExtension.ZIP_TYPE, id + ".zip");
	}

}
