/*
 * Stand-in for the tracker service of Polarion's web service client (TrackerWebService), which no Maven
 * Central artifact serves. Only the members that the project calls are declared. No Polarion server is
 * reached: every query needs an open session and then answers with no content, so the project's code
 * can run.
 */
package com.polarion.ws;

import java.rmi.RemoteException;

import com.polarion.ws.TrackerWebService_types.CustomFieldType;
import com.polarion.ws.TrackerWebService_types.EnumOption;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;

/** Queries work items, documents and their definitions on a Polarion server. */
public class TrackerWebService {

	/** The session the queries run in. */
	private final SessionWebService session;

	/** Constructor. */
	public TrackerWebService(SessionWebService session) {
		this.session = session;
	}

	/** Returns the custom fields defined for the given work item type of the given project. */
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
			throws RemoteException {
		checkSession();
		return new CustomFieldType[0];
	}

	/** Returns all options of the given enumeration (e.g. "type", "status") of the given project. */
	public EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException {
		checkSession();
		return new EnumOption[0];
	}

	/** Returns the documents (modules) in the given location of the given project. */
	public Module[] getModules(String projectId, String location) throws RemoteException {
		checkSession();
		return new Module[0];
	}

	/** Returns the work items matching the given query, with the given fields filled. */
	public WorkItem[] queryWorkItems(String query, String sort, String[] fields) throws RemoteException {
		checkSession();
		return new WorkItem[0];
	}

	/** Fails if no session is open. */
	private void checkSession() throws RemoteException {
		if (!session.hasSubject()) {
			throw new RemoteException("Not logged in");
		}
	}
}
