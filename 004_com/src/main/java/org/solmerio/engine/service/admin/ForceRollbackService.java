/*
 * Schedules a forced rollback job for the current project when a GET request arrives, after
 * checking the method and administrative permission. The request target goes through parseCommit,
 * and its result, together with the project name and the ForceRollbackTrigger class, forms a
 * JobDescriptor. The scheduler communicator submits that job on the service's storage layer. A
 * success result is returned as soon as scheduleExternalJob returns.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * A service that allows to trigger a rollback to a timestamp
 */
@ASolmeRioService(id = "debug-force-rollback", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service allows to force a rollback to a given timestamp. "
		+ "This should only be used for debugging and recovery operations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Performs the rollback to the timestamp provided after the slash")
@MelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Forced rollback event")
public class ForceRollbackService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		// Both checks run before any job is built, so a rejected request schedules nothing.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAccessAdministrativeServices();

		// The target is the text after the service path, which the method doc describes as the
		// rollback timestamp; its parsed value fixes the rollback point of the job.
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), ForceRollbackTrigger.class, parseCommit(query.getTarget()), "Forced rollback");
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), rollbackJob);

		return createSuccessResult();
	}
}
