/*
 * Answers GET requests on a project with every external cross-clone class stored in the project's
 * ExternalXCloneIndex, serialized in the format the query asks for. The administrator and
 * audit-license check from the status service runs before the HTTP method is checked.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for returning clone classes to melnevo for cross clone detection.
 */
@ASolmeRioService(id = "external-x-clone-classes", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service returning all external cross clones.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ExternalXCloneClass>", description = "Returns the found clone classes.")
public class ExternalXCloneClassService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Because this runs before the method check, a caller without rights is refused even when
		// it uses a wrong method.
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());

		query.checkMethod(EHttpMethod.GET);

		// The index is opened on each request, so no state is kept between calls.
		ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);
		return serializeObjectToHttp(index.getAllCloneClasses(), query);
	}
}
