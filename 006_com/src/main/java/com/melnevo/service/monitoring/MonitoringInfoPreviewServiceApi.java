/*
 * Declares the GET operation that returns the monitoring preview as text; callers need the global
 * permission for administrative services, and storage failures propagate as StorageException.
 */
package com.melnevo.service.monitoring;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

public interface MonitoringInfoPreviewServiceApi {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns a preview of the data we would send", description = "Returns a the preview of the data we would send to our monitoring back-end.")
	String getMonitoringPreview() throws StorageException;
}
