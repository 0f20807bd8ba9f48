package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Defines the public REST API for retrieving information about the languages used in projects.
 */
@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
public interface IProjectLanguagesServiceApi {

	/** Returns all {@link ELanguage}s that are used by the project */
	@GET
	@Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ELanguage> getLanguages(@PathParam("project") String project) throws StorageException;

}
