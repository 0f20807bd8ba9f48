/*
 * Returns the analysis progress descriptors of the project the request is scoped to, after a
 * GET-only and read-permission check. Both the progress and log indexes come from the current
 * project's storage and are combined by the shared base method.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for returning the project specific analysis progress report. Returns a list of the progresses for the given
 * project.
 */
@ASolmeRioService(id = "analysis-progress", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for reporting the project specific analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RevisionAnalysisProgress> for the given project.", description = "Returns the progress for the given project.")
public class ProjectAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Other HTTP methods are rejected before the permission check or any index is opened.
		query.checkMethod(EHttpMethod.GET);

		// A caller without read access to the current project is stopped here, before any project
		// index is opened.
		getPermissions().checkReadCurrentProject();

		// Opened from the current project's storage, unlike the global service, which opens each
		// project's storage system explicitly.
		ProjectAnalysisProgressIndex progressIndex = openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The list keeps the progress index order, minus ignored-branch commits and commits
		// without a log entry.
		return serializeObjectToHttp(createProgressDescriptors(progressIndex, logIndex), query);
	}

}
