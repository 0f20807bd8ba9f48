package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

/**
 * What to import from Polarion: the documents, the work item types, the custom fields and the link roles, together
 * with the credentials to connect with.
 */
public class PolarionImportConfiguration {

	/** The fields of a work item that are always fetched. */
	private static final List<String> STANDARD_FIELD_IDS = List.of("id", "title", "author", "description", "created",
			"updated", "status", "resolution", "type", "linkedWorkItems", "module");

	/** The location of the documents to import. */
	private final PolarionDocumentLocation polarionDocumentLocation;

	/** The credentials to connect with. */
	private final ExternalCredentials externalCredentials;

	/** The included work item types by their id. */
	private final Map<String, PolarionWorkItemType> includedWorkItemTypesById = new LinkedHashMap<>();

	/** The custom fields defined in Polarion, by work item type and custom field id. */
	private final TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields;

	/** The ids of the custom fields to import. */
	private final List<String> includedCustomFieldIds;

	/** The link roles defined in Polarion, by their id. */
	private final Map<String, PolarionWorkItemLinkRole> linkRolesById = new LinkedHashMap<>();

	/** The ids of the link roles to import. */
	private final Set<String> includedWorkItemLinkRoles;

	/** Constructor. */
	public PolarionImportConfiguration(PolarionDocumentLocation polarionDocumentLocation,
			ExternalCredentials externalCredentials, List<PolarionWorkItemType> includedWorkItemTypes,
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields,
			List<String> includedCustomFieldIds, List<PolarionWorkItemLinkRole> workItemLinkRoles,
			List<String> includedWorkItemLinkRoles) {
		this.polarionDocumentLocation = polarionDocumentLocation;
		this.externalCredentials = externalCredentials;
		includedWorkItemTypes.forEach(type -> includedWorkItemTypesById.put(type.getId(), type));
		this.customFields = customFields;
		this.includedCustomFieldIds = new ArrayList<>(includedCustomFieldIds);
		workItemLinkRoles.forEach(role -> linkRolesById.put(role.getId(), role));
		this.includedWorkItemLinkRoles = new LinkedHashSet<>(includedWorkItemLinkRoles);
	}

	/** Returns the location of the documents to import. */
	public PolarionDocumentLocation getPolarionDocumentLocation() {
		return polarionDocumentLocation;
	}

	/** Returns the credentials to connect with. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Returns the ids of all fields to fetch for a work item: the standard fields and the included custom fields. */
	public List<String> getAllFieldIdsToBeFetched() {
		List<String> fieldIds = new ArrayList<>(STANDARD_FIELD_IDS);
		for (String customFieldId : includedCustomFieldIds) {
			fieldIds.add("customFields." + customFieldId);
		}
		return fieldIds;
	}

	/** Returns the names of the included work item types by their id. */
	public Map<String, String> getIncludedWorkItemTypeIdToName() {
		Map<String, String> typeIdToName = new LinkedHashMap<>();
		includedWorkItemTypesById.forEach((id, type) -> typeIdToName.put(id, type.getName()));
		return typeIdToName;
	}

	/** Returns the included work item type with the given id, or null if it is not included. */
	public PolarionWorkItemType getIncludedWorkItemType(String typeId) {
		return includedWorkItemTypesById.get(typeId);
	}

	/**
	 * Returns the definition of the custom field with the given id for the given work item type, or null if the
	 * field is not included or not defined for the type.
	 */
	public ExternalToolIssueCustomField getIncludedCustomField(String typeId, String customFieldId) {
		if (!includedCustomFieldIds.contains(customFieldId)) {
			return null;
		}
		return customFields.getValue(typeId, customFieldId);
	}

	/** Returns the link role with the given id if it is included, or null otherwise. */
	public PolarionWorkItemLinkRole getIncludedWorkItemLinkRole(String roleId) {
		if (!includedWorkItemLinkRoles.contains(roleId)) {
			return null;
		}
		return linkRolesById.get(roleId);
	}
}
