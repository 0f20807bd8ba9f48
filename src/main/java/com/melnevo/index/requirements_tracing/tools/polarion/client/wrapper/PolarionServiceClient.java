package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;

import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.polarion.ws.SessionWebService;
import com.polarion.ws.TrackerWebService;
import com.polarion.ws.TrackerWebService_types.CustomFieldType;
import com.polarion.ws.TrackerWebService_types.EnumOption;
import com.polarion.ws.TrackerWebService_types.Module;
import com.polarion.ws.TrackerWebService_types.WorkItem;

/**
 * Client for the Polarion web services. Callers {@link #login()} before querying and {@link #endSession()}
 * afterwards; every failure of the server is reported as {@link PolarionServerException}.
 */
public class PolarionServiceClient {

	/** The path of the web services below the server URL. */
	private static final String WEB_SERVICES_PATH = "ws/services/";

	/** The enumeration holding the work item types of a project. */
	private static final String WORK_ITEM_TYPE_ENUM = "type";

	/** The enumeration holding the work item statuses of a project. */
	private static final String WORK_ITEM_STATUS_ENUM = "status";

	/** The enumeration holding the work item link roles of a project. */
	private static final String WORK_ITEM_LINK_ROLE_ENUM = "workitem-link-role";

	/** The property of a link role option holding the role's name seen from the linked item. */
	private static final String OPPOSITE_NAME_PROPERTY = "oppositeName";

	/** The property of a type option holding the type's abbreviation. */
	private static final String ABBREVIATION_PROPERTY = "abbreviation";

	/** The credentials to log in with. */
	private final ExternalCredentials credentials;

	/** The session service. */
	private final SessionWebService sessionService;

	/** The tracker service, which queries in the session of {@link #sessionService}. */
	private final TrackerWebService trackerService;

	/** Constructor. */
	public PolarionServiceClient(ExternalCredentials credentials) throws PolarionClientException {
		this.credentials = credentials;
		String serverUrl = credentials.uri.endsWith("/") ? credentials.uri : credentials.uri + "/";
		try {
			sessionService = new SessionWebService(new URL(serverUrl + WEB_SERVICES_PATH));
		} catch (MalformedURLException e) {
			throw new PolarionClientException("Invalid Polarion URL: " + credentials.uri, e);
		}
		trackerService = new TrackerWebService(sessionService);
	}

	/** Opens a session with the credentials of this client. */
	public void login() throws PolarionServerException {
		try {
			sessionService.logIn(credentials.username, credentials.password);
		} catch (RemoteException e) {
			throw new PolarionServerException("Login to Polarion at " + credentials.uri + " failed", e);
		}
	}

	/** Ends the session; a failure is ignored as the session ends on the server anyway. */
	public void endSession() {
		try {
			sessionService.endSession();
		} catch (RemoteException e) {
			// the session times out on the server
		}
	}

	/** Returns the custom fields defined for the given work item type, or null if there are none. */
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
			throws PolarionServerException {
		try {
			CustomFieldType[] customFieldTypes = trackerService.getDefinedCustomFieldTypes(projectId, workItemTypeId);
			if (customFieldTypes == null || customFieldTypes.length == 0) {
				return null;
			}
			return customFieldTypes;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve custom fields of type " + workItemTypeId, e);
		}
	}

	/** Returns the work item link roles of the given project. */
	public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles(String projectId)
			throws PolarionServerException {
		List<PolarionWorkItemLinkRole> linkRoles = new ArrayList<>();
		for (EnumOption option : getEnumOptions(projectId, WORK_ITEM_LINK_ROLE_ENUM)) {
			linkRoles.add(new PolarionWorkItemLinkRole(option.getId(), option.getName(),
					option.getProperty(OPPOSITE_NAME_PROPERTY)));
		}
		return linkRoles;
	}

	/** Returns the work item types of the given project. */
	public List<PolarionWorkItemType> getWorkItemTypes(String projectId) throws PolarionServerException {
		List<PolarionWorkItemType> types = new ArrayList<>();
		for (EnumOption option : getEnumOptions(projectId, WORK_ITEM_TYPE_ENUM)) {
			String abbreviation = option.getProperty(ABBREVIATION_PROPERTY);
			if (abbreviation == null) {
				abbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(option.getName());
			}
			types.add(new PolarionWorkItemType(option.getId(), option.getName(), abbreviation));
		}
		return types;
	}

	/** Returns the work item statuses of the given project, from status id to name. */
	public Map<String, String> getWorkItemStatuses(String projectId) throws PolarionServerException {
		Map<String, String> statuses = new LinkedHashMap<>();
		for (EnumOption option : getEnumOptions(projectId, WORK_ITEM_STATUS_ENUM)) {
			statuses.put(option.getId(), option.getName());
		}
		return statuses;
	}

	/** Returns the documents (modules) in the given location of the given project. */
	public Module[] getModules(String projectId, String location) throws PolarionServerException {
		try {
			Module[] modules = trackerService.getModules(projectId, location);
			if (modules == null) {
				return new Module[0];
			}
			return modules;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve documents of " + projectId + " in " + location, e);
		}
	}

	/**
	 * Returns the work items matching the given query with the given fields filled, or an empty optional if the
	 * server returned none.
	 */
	public Optional<WorkItem[]> queryWorkItems(String query, Collection<String> fieldIds)
			throws PolarionServerException {
		try {
			return Optional.ofNullable(trackerService.queryWorkItems(query, "id", fieldIds.toArray(new String[0])));
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to query work items: " + query, e);
		}
	}

	/** Returns the options of the given enumeration of the given project. */
	private EnumOption[] getEnumOptions(String projectId, String enumId) throws PolarionServerException {
		try {
			EnumOption[] options = trackerService.getAllEnumOptionsForId(projectId, enumId);
			if (options == null) {
				return new EnumOption[0];
			}
			return options;
		} catch (RemoteException e) {
			throw new PolarionServerException("Failed to retrieve " + enumId + " options of " + projectId, e);
		}
	}
}
