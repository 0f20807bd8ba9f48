/*
 * Serves the admin HTTP endpoints of an instance import and keeps its progress in a single global
 * InstanceImportIndex. That index holds the source credentials, a state machine of
 * EInstanceImportState and the state of each project. Storing credentials moves the state from
 * UNCONFIGURED to CREDENTIALS_PRESENT. A fetch request checks the current state, queues
 * GlobalDataImportTrigger or ProjectDataImportTrigger and sets the matching SCHEDULED state, which
 * each trigger checks before it starts. Clients can poll progress and project states while a
 * trigger runs, and disconnect clears the index.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;
import com.melnevo.index.admin.instance_import.ProjectImportState.EProjectImportState;

import java.util.Arrays;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.User;

/** This service implements a process for importing data from another Melnevo
 * instance. */
@ASolmeRioService(id = "instance-import/", scopes = { ESolmeRioServiceScope.GLOBAL })
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Instance import event")
@ASolmeRioServiceDoc(description = "This service implements a process for importing settings from another melnevo instance. "
		+ "The import process follows a fixed set of steps: "
		+ "First, credentials for the source instance must be stored (PUT credentials), "
		+ "second, global information must be imported (POST fetch-global),"
		+ "third, project information can be imported (POST fetch project), and finally, the stored credentials should be cleared (POST disconnect).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Target: \"credentials\"; "
				+ "Stores the given credentials for the following instance-import commands. "
				+ "The credentials must be given as InstanceImportCredentials Object in the Query data.", returnValue = "Success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Target: \"credentials\"; "
				+ "Removes the stored credentials.", returnValue = "Success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Target: \"credentials\"; Returns the stored credentials.\n"
				+ "Target: \"progress\"; Returns the current progress state in this instance-import process.\n"
				+ "Target: \"projects\"; Returns the import state of all projects known on the source instance.", returnValue = "The queried information or null."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Target: \"fetch-global\"; Starts fetching global data from the source instance.\n"
				+ "Target: \"fetch-projects\"; Starts fetching project data from the source instance. "
				+ "The list of project names that should be fetched must be given in the POST data (comma-separated).\n"
				+ "Target: \"disconnect\"; Deletes all information stored about this instance-import process.", returnValue = "Success."), })
public class InstanceImportService extends SolmeRioServiceBase {

	/** Handle the given requests. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Every target requires administrative access, and this check runs before the target is
		// looked at.
		getPermissions().checkAccessAdministrativeServices();

		switch (query.getTarget()) {
		case "credentials":
			return processCredentials(query);
		case "progress":
			return processProgress(query);
		case "projects":
			return processProjects(query);
		case "fetch-global":
			return processFetchGlobal(query);
		case "fetch-projects":
			return processFetchProjects(query);
		case "disconnect":
			return disconnectFromSourceInstance(query);
		default:
			// An unknown target gives a null result rather than an error.
			return null;
		}
	}

	private HttpResult processFetchGlobal(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Global data can be fetched once credentials exist, and fetched again after either step
		// has finished, but not while a step is scheduled or running.
		expectState(EInstanceImportState.CREDENTIALS_PRESENT, EInstanceImportState.GLOBAL_IMPORT_FINISHED,
				EInstanceImportState.PROJECT_IMPORT_FINISHED);
		scheduleTrigger(GlobalDataImportTrigger.class);
		// GlobalDataImportTrigger expects exactly this state when it starts.
		setState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		return createSuccessResult();
	}

	private HttpResult processFetchProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Projects can only be fetched after the global step has finished, or after an earlier
		// project round has finished.
		expectState(EInstanceImportState.GLOBAL_IMPORT_FINISHED, EInstanceImportState.PROJECT_IMPORT_FINISHED);
		String postData = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		// For example, the content "alpha, beta ,gamma" splits into three names, which are trimmed
		// to alpha, beta and gamma.
		String[] projectNames = postData.split(",");
		if (projectNames != null) {
			for (String projectName : projectNames) {
				// Only projects marked SCHEDULED_FOR_IMPORT are imported by
				// ProjectDataImportTrigger, so this marking picks the projects for the next round.
				openInstanceImportIndex().setProjectState(new ProjectImportState(projectName.trim(),
						EProjectImportState.SCHEDULED_FOR_IMPORT));
			}
		}
		scheduleTrigger(ProjectDataImportTrigger.class);
		setState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		return createSuccessResult();
	}

	private HttpResult disconnectFromSourceInstance(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.POST);
		// There is no state check here, so disconnecting works at any step.
		openInstanceImportIndex().clearIndex();
		return createSuccessResult();
	}

	private void scheduleTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
		// The trigger is handed to the scheduler as a maintenance job named "Instance import" and
		// is not run inside this request.
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getStorageLayer(),
				JobDescriptor.createMaintenanceTrigger(triggerClass, "Instance import"));
	}

	private void expectState(EInstanceImportState... expectedStates)
			throws StorageException, BadRequestException {
		// For example, with the state UNCONFIGURED and the expected states GLOBAL_IMPORT_FINISHED
		// and PROJECT_IMPORT_FINISHED, this throws a BadRequestException that lists both expected
		// states and the actual one.
		if (!Arrays.asList(expectedStates).contains(currentState())) {
			throw new BadRequestException(
					"Expected to be in states " + Arrays.toString(expectedStates) + ", but was in state "
							+ currentState());
		}
	}

	/** Processes targets of the "credentials" path. */
	private HttpResult processCredentials(HttpQuery query) throws StorageException, ServiceException {
		switch (query.getMethod()) {
		case GET:
			// Stored credentials are returned without their token, and null is serialized when
			// nothing is stored.
			return serializeObjectToHttp(
					openInstanceImportIndex().getCredentials().map(InstanceCredentials::getWithoutToken).orElse(null),
					query);
		case DELETE:
			openInstanceImportIndex().clearCredentials();
			return createSuccessResult();
		case PUT:
			try {
				return new HttpResult(EMimeType.PLAIN, validateAndStoreCredentials(query));
			} catch (ServiceCallException e) {
				// A failed remote call is reported as plain text in the result, not as a service
				// error.
				return new HttpResult(EMimeType.PLAIN, "Could not communicate with remote server: " + e.getMessage());
			}
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Tests whether the given credentials are valid, and if so stores them. */
	private String validateAndStoreCredentials(HttpQuery query)
			throws StorageException, ServiceException, ServiceCallException {
		InstanceCredentials credentials = parseObjectFromHttpWithNullCheck(query, InstanceCredentials.class);
		ServiceClient client = new ServiceClient();
		ServerDetails serverDetails = credentials.toServerDetails();
		// A server that cannot be reached, or a missing user, gives an explanatory message instead
		// of an exception, and nothing is stored in that case.
		if (!ServiceClient.canConnect(serverDetails)) {
			return "Cannot connect to server " + credentials
					.getMelnevoUrl() + "! Invalid URL or account info?";
		}
		User user = client.getCurrentUser(serverDetails);
		if (user == null) {
			return "User not found!";
		}
		getPermissions().checkAccessAdministrativeServices();
		// New credentials replace the stored ones.
		openInstanceImportIndex().setCredentials(credentials);

		// The state only moves forward from UNCONFIGURED, so replacing credentials at a later step
		// keeps the import progress as it was.
		if (currentState() == EInstanceImportState.UNCONFIGURED) {
			setState(EInstanceImportState.CREDENTIALS_PRESENT);
		}

		return "success";
	}

	/** Sets the new import state. */
	private void setState(EInstanceImportState to) throws StorageException {
		// Progress is replaced with an object that holds only the state, which drops any message
		// the previous progress carried.
		openInstanceImportIndex().setImportProgress(new InstanceImportProgress(to));
	}

	/** Returns the current import state. */
	private EInstanceImportState currentState() throws StorageException {
		return openInstanceImportIndex().getImportProgress().getState();
	}

	/** Processes targets of the "progress" path. */
	private HttpResult processProgress(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		return serializeObjectToHttp(openInstanceImportIndex().getImportProgress(), query);
	}

	/** Processes targets of the "projects" path. */
	private HttpResult processProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		return serializeObjectToHttp(openInstanceImportIndex().getProjectStates(), query);
	}

	/** Returns the {@link InstanceImportIndex}. */
	private InstanceImportIndex openInstanceImportIndex() throws StorageException {
		// All methods reopen this one global index on each call, and null selects no particular
		// partition or index name.
		return openGlobalIndex(InstanceImportIndex.class, null);
	}
}
