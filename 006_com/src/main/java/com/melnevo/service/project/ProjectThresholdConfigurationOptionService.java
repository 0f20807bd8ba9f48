/*
 * Returns, for GET requests to a project-scoped service, the project option stored under
 * threshold.configurations. It is fetched through OptionServiceBase from the project's option
 * index and the shared ProjectOptionRegistry instance, then serialized to the response.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the project threshold configurations option.
 */
@ASolmeRioService(id = "project-threshold-configuration-option", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the project threshold configurations option.")
public class ProjectThresholdConfigurationOptionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Other HTTP methods are rejected before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		// Opens the option index of the project this service is scoped to.
		ProjectOptionIndex index = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry registry = ProjectOptionRegistry.getInstance();
		// info is the inherited service info; because the service is project-scoped, it names the
		// project whose option is read.
		String projectId = info.getProjectId();
		return serializeObjectToHttp(
				OptionServiceBase.getSingleOption(projectId, "threshold.configurations", index, registry), query);
	}
}
