package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Provides information about the languages used in projects.
 * 
 * See {@link IProjectLanguagesServiceApi} for the preferred REST API.
 */
@Path("project-languages")
@Hidden
public class LegacyProjectLanguagesService extends ApiBase {

	/** Returns all {@link ELanguage}s that are used by the project */
	@GET
	@RequiresNoPermission
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public ELanguage[] getLanguages(@QueryParam("project") String project) throws StorageException {
		List<ELanguage> languages = ProjectLanguagesServiceUtils
				.getProjectLanguages(getServiceInfo().getStorageLayer(), project);
		return languages.toArray(new ELanguage[languages.size()]);
	}

}
