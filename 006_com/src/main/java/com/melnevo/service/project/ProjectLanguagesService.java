/*
 * Exposes the languages of a project's embedded analysis profile by delegating to
 * ProjectLanguagesServiceUtils with the storage layer from the service info.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

@Path("api/projects/{project}/languages")
public class ProjectLanguagesService extends ApiBase implements IProjectLanguagesServiceApi {

	@Override
	public List<ELanguage> getLanguages(String project) throws StorageException {
		return ProjectLanguagesServiceUtils.getProjectLanguages(getServiceInfo().getStorageLayer(), project);
	}
}
