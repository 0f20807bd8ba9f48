package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Declares the health-check endpoint as a GET operation that needs no login. The repeatable
 * "check" query parameter picks checks by name, and "critical-only" limits the report to critical
 * results. The implementation returns a plain-text status summary followed by one line per
 * reported check.
 */
public interface SystemHealthCheckServiceApi {

    /**
     * Returns a status summary followed by one line per performed check.
     */
    @GET
    @RequiresNoLogin(description = "For easier monitoring")
    @Operation(summary = "Get Health Status of System", description = "Returns a log of status information.", tags = {"Monitoring"})
    String getHealthStatus(
            @QueryParam("check") List<String> checkParameters,
            @QueryParam("critical-only") boolean criticalOnly) throws ServiceException, StorageException;

}
