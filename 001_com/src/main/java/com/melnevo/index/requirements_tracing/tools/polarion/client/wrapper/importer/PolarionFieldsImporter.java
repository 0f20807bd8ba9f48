package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.ws.TrackerWebService_types.CustomFieldType;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Handles the import of Polarion custom fields and work item link roles as well
 * as included work item types.
 */
public class PolarionFieldsImporter
{

	private final PolarionServiceClient polarionClient;
	private final String projectId;

	public PolarionFieldsImporter(ExternalCredentials credentials, String projectId) throws PolarionClientException {
		this.polarionClient = new PolarionServiceClient(credentials);
		this.projectId = projectId;
	}

	/**
	 * Retrieves the custom fields for the given work item type ids, stores them in
	 * the index and returns them in a two dimensional hash map (workitem type -
	 * customfield id) for easy lookup.
	 */
	public TwoDimHashMap<String, String, ExternalToolIssueCustomField> retrieveAndStoreCustomFieldDefinitions(PolarionCustomFieldIndex index, List<String> includedWorkItemTypeIds) throws PolarionServerException, StorageException {
		polarionClient.login();
		TwoDimHashMap<String, String, ExternalToolIssueCustomField> allCustomFields = new TwoDimHashMap<>();
		PairList<String, ArrayList<ExternalToolIssueCustomField>> values = new PairList<>();
		try {
			// retrieve the custom fields for all included work item types
			for (String includedWorkItemType : includedWorkItemTypeIds) {
				CustomFieldType[] customFieldTypes = polarionClient.getDefinedCustomFieldTypes(projectId, includedWorkItemType);
				// A type with no defined fields gets neither map entries nor an index entry.
				if (customFieldTypes == null) {
					continue;
				}
				// add all custom fields of one work item type. they should be unique
				ArrayList<ExternalToolIssueCustomField> customFields = Arrays.stream(customFieldTypes)
						.map(customField -> new ExternalToolIssueCustomField(customField.getId(), customField.getName(), false, customField.getType().getLocalPart()))
						.collect(Collectors.toCollection(ArrayList::new));
				// Entries are keyed first by work item type, then by custom field id.
				customFields.forEach(customField -> allCustomFields.putValue(includedWorkItemType, customField.getId(), customField));
				values.add(WorkItemUtils.generatePolarionExternalToolIssueCustomFieldsIndexKey(projectId, includedWorkItemType), customFields);
			}
		} finally {
			polarionClient.endSession();
		}
		// The index is written only after every type was fetched and the session ended. If one
		// fetch throws, nothing is stored.
		index.setValues(values);

		return allCustomFields;
	}

	/**
	 * Retrieves a cached or fresh list of PolarionWorkItemTypes. Filters out
	 * included work item types and returns them
	 */
	public List<PolarionWorkItemType> retrieveIncludedPolarionWorkItemTypes(PolarionWorkItemTypeIndex polarionWorkItemTypeIndex, PairList<String, String> includedWorkItemTypes) throws PolarionServerException, StorageException {
		Map<String, String> includedTypeIdToAbbreviation = includedWorkItemTypes.toMap();
		List<PolarionWorkItemType> workItemTypes = new ArrayList<>();
		List<PolarionWorkItemType> availableTypes = polarionWorkItemTypeIndex.getValue(PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId));
		// With nothing cached, a fresh fetch is forced (purge true), which also stores the result.
		if (availableTypes == null) {
			availableTypes = retrieveAndStorePolarionWorkItemTypes(polarionWorkItemTypeIndex, true);
		}
		for (PolarionWorkItemType type : availableTypes) {
			// Only types listed in the configuration are returned. Included ids unknown to
			// Polarion are silently ignored.
			if (!includedTypeIdToAbbreviation.containsKey(type.getId())) continue;
			String abbreviation = includedTypeIdToAbbreviation.get(type.getId());
			// if the abbreviation is the same as in polarion, no need to convert the type
			if (type.getAbbreviation().equals(abbreviation)) {
				workItemTypes.add(type);
				continue;
			}
			// The configured abbreviation replaces Polarion's. The id and name are kept.
			PolarionWorkItemType updatedType = new PolarionWorkItemType(type.getId(), type.getName(), includedTypeIdToAbbreviation.get(type.getId()));
			workItemTypes.add(updatedType);
		}
		// TODO check all included work item types and if there were none found that already exist the current configuration is illegal

		return workItemTypes;
	}

	/**
	 * Retrieves polarion work item link roles. If the link roles are already in the index and {@code purge} is false, it returns the link roles from the index. Otherwise, fetches updated roles from the polarionClient and stores them in the index.
	 *
	 * @return A list of PolarionWorkItemLinkRole objects.
	 */
	public List<PolarionWorkItemLinkRole> retrieveAndStorePolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index, boolean purge) throws PolarionServerException, StorageException {
		List<PolarionWorkItemLinkRole> workItemLinkRoles = index.getValue(projectId);
		// if link roles exist already return the cached list
		if (!purge && workItemLinkRoles != null) {
			return workItemLinkRoles;
		}
		workItemLinkRoles = new ArrayList<>();
		polarionClient.login();
		try {
			// get fresh link roles from polarion
			workItemLinkRoles.addAll(polarionClient.getPolarionWorkItemLinkRoles(projectId));
		} finally {
			polarionClient.endSession();

		}
		// A separate copy is stored, so changes to the returned list do not touch the object
		// handed to the index.
		index.setValue(projectId, new ArrayList<>(workItemLinkRoles));

		return workItemLinkRoles;
	}

	/**
	 * Retrieves a cached or fresh list of PolarionWorkItemTypes. If {@code purge}
	 * is false, the list from the index is returned. Otherwise, a fresh list is
	 * retrieved and stored in the index.
	 */
	public List<PolarionWorkItemType> retrieveAndStorePolarionWorkItemTypes(PolarionWorkItemTypeIndex index, boolean purge) throws PolarionServerException, StorageException {
		String indexKey = PolarionWorkItemTypeIndex.buildPolarionIndexKey(projectId);
		// Without purge the indexed value is returned as is. No fetch happens, even when nothing
		// is cached.
		if (!purge) {
			return index.getValue(indexKey);
		}
		polarionClient.login();
		try {
			ArrayList<PolarionWorkItemType> workItemTypes = new ArrayList<>(polarionClient.getWorkItemTypes(projectId));
			// manually add polarion headings as these are not retrieved by the web service
			workItemTypes.add(new PolarionWorkItemType("heading", "Heading", "H"));
			index.storeWorkItemTypes(indexKey, workItemTypes);

			return workItemTypes;
		} finally {
			polarionClient.endSession();

		}
	}
}
