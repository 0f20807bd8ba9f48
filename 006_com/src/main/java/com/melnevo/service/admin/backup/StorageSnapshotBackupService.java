/*
 * Implements the snapshot backup API at api/storage-snapshot by asking the raw storage system
 * provider for its snapshot backup capability. The trigger checks the capability first, then the
 * target URI, and only then logs and schedules a maintenance trigger with the URI as its argument.
 * So unsupported storage and an empty target both answer with 400 before anything is scheduled. On
 * success the caller is redirected with 303 to the system page.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;

import java.net.URI;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/storage-snapshot")
public class StorageSnapshotBackupService extends ApiBase implements SnapshotBackupServiceApi {

	@Override
	public boolean isSnapshotBackupSupported() {
		// Support means only that the provider offers the capability.
		return getServiceInfo().getStorageLayer().getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class).isPresent();

	}

    @Override
	public Response triggerSnapshotBackup(String targetUri) throws StorageException {
		// The capability is fetched only as a check and its value is discarded, because the actual
		// export runs in the scheduled trigger.
		getServiceInfo().getStorageLayer().getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new BadRequestException("Storage system does not support snapshot backups!"));

		if (StringUtils.isEmpty(targetUri)) {
			throw new BadRequestException("Missing target URI for storage snapshot backup!");
		}
		// The response cannot report the outcome because the export runs later in the worker, so
		// progress and errors are left to the worker log.
		getLogger().warn("Attemption to store a storage snapshot at " + targetUri
				+ ". Please check the worker log for progress and possible errors.");
		// The target URI is passed unchanged as the trigger's argument, and the user's full name
		// is recorded in the job description.
		SchedulerCommunicator.scheduleMaintenanceTrigger(StorageSnapshotExportTrigger.class, targetUri,
				"Scheduled by service call via user " + getUser().getFullName(), getServiceInfo().getStorageLayer());

		String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
		// The redirect location is built from the server's configured URL prefix, so it also works
		// when the server runs under a path prefix.
		return Response.seeOther(URI.create(HttpRequestUtils.getRedirectLocation("system.html", urlPrefix))).build();
	}
}
