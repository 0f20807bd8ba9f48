/*
 * Serves the web UI a global snapshot of completed and currently analyzed projects. The state is
 * computed entirely by PerspectiveContextUtils from the inherited service info, and this class
 * only serializes it.
 */
package com.melnevo.service.project;

import com.melnevo.service.dashboard.PerspectiveContextUtils;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = "project-state-info", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProjectsState", description = "Returns the most up-to-date information about completed and currently-analyzed projects.")
public class ProjectsStateService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The query is used only for serialization; all data comes from getProjectsState called
		// with the service info.
		return serializeObjectToHttp(PerspectiveContextUtils.getProjectsState(info), query);
	}
}
