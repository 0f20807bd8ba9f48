/*
 * Lets a project read the state of the external cross-clone detection and start a new run. GET
 * returns the status object held in the project's ExternalXCloneIndex. POST turns the JSON body
 * into a job for ExternalXCloneTrigger, hands it to the scheduler and then writes a waiting status
 * into the same index, which a later GET reports. The static access check defined here is also
 * called by the class and file services, so all three share one gate.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for accessing xclones.
 */
@ASolmeRioService(id = "external-x-clones", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for interacting with the external cross clone detection")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ExternalXCloneStatus", description = "Returns the current detection status."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "success", description = "Schedules the trigger for clone detection.") })
public class ExternalXCloneStatusService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the switch, so unauthorized callers get the
		// authorization error even for unsupported methods.
		checkLocalFileAccessForAuditXClones(getPermissions());

		switch (query.getMethod()) {
		case GET:
			ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);
			return serializeObjectToHttp(index.getStatus(), query);
		case POST:
			scheduleXCloneTrigger(query);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Checks whether the user is granted access to Administrative Services and the service
	 * requires an audit enabled license
	 */
	public static void checkLocalFileAccessForAuditXClones(ServicePermissions servicePermissions)
			throws UnauthorizedException {
		// Administrative access is checked before the license is looked at.
		servicePermissions.checkAccessAdministrativeServices();

		License license = LicenseManager.getInstance().getLicense();
		// A missing license is treated like one without audit and ends at the exception below.
		if (license != null && license.isAudit()) {
			return;
		}

		throw new UnauthorizedException("This feature needs an audit enabled license!");
	}

	private void scheduleXCloneTrigger(HttpQuery query) throws StorageException, BadRequestException {
		ExternalXClonesParameter parameter;
		try {
			// Parsing into ExternalXClonesParameter rejects a malformed body early. The parsed
			// object is serialized again below, so the job receives JSON in this class's shape
			// rather than the raw body.
			parameter = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
					ExternalXClonesParameter.class);
		} catch (SolmeRioException e) {
			// Parse errors become a bad request, so the client sees its own payload as the cause.
			throw new BadRequestException("Invalid JSON payload: " + e.getMessage(), e);
		}

		JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectName(),
				ExternalXCloneTrigger.class, null, JsonUtils.serializeToJSON(parameter), "External XClone upload");
		// The job is scheduled before the status is written, so if scheduling throws, the index
		// keeps its previous status.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(), job);

		ExternalXCloneIndex index = openProjectIndex(ExternalXCloneIndex.class, null);
		index.updateStatus(new ExternalXCloneStatus("Waiting for trigger to be scheduled..."));
	}
}
