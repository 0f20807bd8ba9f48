/*
 * Declares the two REST operations for storage snapshot backups, and both require the
 * administrative-services global permission. A GET reports whether snapshots are supported, and a
 * multipart POST takes the target URI as a form field.
 */
package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * A service that allows starting a system-internal backup.
 */
public interface SnapshotBackupServiceApi {

	/**
	 * Only reports whether the capability is available and starts nothing.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Reports if snapshot backups are supported", description = "Returns if snapshot backups are supported by the storage system.")
	boolean isSnapshotBackupSupported();

	/**
	 * The target comes from the multipart form field named "target".
	 */
	@POST
	@Consumes("multipart/form-data")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Starts a snapshot backup.", description = "Schedules a snapshot backup to the given target URI.")
	Response triggerSnapshotBackup(@FormDataParam("target") String targetUri) throws StorageException;
}
