/*
 * Imports Polarion work items into the spec item indexes for one document location. execute
 * resolves the account's credentials and uses them to fetch the work item types, custom field
 * definitions and link roles of the configured project, storing each in its global index along the
 * way. It then bundles these with the user's inclusion lists into one PolarionImportConfiguration
 * and hands it to PolarionWorkItemImporter. Polarion client or server failures are logged rather
 * than rethrown, so a failed import ends the step without an error.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionWorkItemImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.triggers.RequirementsManagementToolSynchronizerBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * An index trigger that synchronizes Polarion specification items with Melnevo. The import is defined by a
 * {@link PolarionDocumentLocation} that specifies where to find the given spec items, by a list of custom fields that
 * should be included in the import, as well as by a list of work item types whose content should be synchronized.
 */
public class PolarionSynchronizer extends RequirementsManagementToolSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Supplies the project id to every PolarionFieldsImporter and is passed whole into the import
	 * configuration.
	 */
	@StepParameterObject
	private PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	/**
	 * The whole pair list selects the work item types to retrieve, while only its first elements
	 * restrict which custom field definitions are fetched.
	 */
	@StepParameter("Included work item types")
	private PairList<String, String> includedWorkItemTypes = new PairList<>();

	/**
	 * Passed into the configuration next to the full list of fetched link roles; it stays empty
	 * when the optional parameter is not set.
	 */
	@StepParameter(value = "Included work item link roles", optional = true)
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

	/**
	 * Passed into the configuration next to the complete custom field map returned by
	 * fetchCustomFields.
	 */
	@StepParameter(value = "custom-fields", optional = true)
	private List<String> includedCustomFieldIds = new ArrayList<>();
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionCustomFieldIndex polarionCustomFieldIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

	@Override
	public void execute() throws StorageException {
		// The credentials are looked up once here and shared by all three fetch helpers and by the
		// work item importer.
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		try {
			// Java evaluates the arguments left to right, so work item types are fetched first,
			// then custom fields, then link roles, each through its own PolarionFieldsImporter. If
			// any fetch throws, nothing is imported.
			PolarionImportConfiguration configuration = new PolarionImportConfiguration(polarionDocumentLocation,
					credentials, fetchWorkItemTypes(credentials), fetchCustomFields(credentials),
					includedCustomFieldIds, fetchWorkItemLinkRoles(credentials), includedWorkItemLinkRoles);

			PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration);
			importer.importWorkItems(specItemIndex, specItemHistoryIndex, specItemLatestRevisionCacheIndex);
		} catch (PolarionClientException | PolarionServerException ex) {
			LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
		}
	}

	private TwoDimHashMap<String, String, ExternalToolIssueCustomField> fetchCustomFields(ExternalCredentials credentials) throws StorageException, PolarionClientException, PolarionServerException {
		PolarionFieldsImporter importer = new PolarionFieldsImporter(credentials,
				polarionDocumentLocation.getProjectId());
		// The returned map is indexed by two String keys and also written to
		// polarionCustomFieldIndex as a side effect.
		return importer.retrieveAndStoreCustomFieldDefinitions(polarionCustomFieldIndex, includedWorkItemTypes.extractFirstList());
	}

	private List<PolarionWorkItemLinkRole> fetchWorkItemLinkRoles(ExternalCredentials credentials) throws PolarionServerException, PolarionClientException, StorageException {
		PolarionFieldsImporter importer = new PolarionFieldsImporter(credentials,
				polarionDocumentLocation.getProjectId());
		// The false flag is handed on to the importer as it stands, and the roles are stored in
		// polarionWorkItemLinkRoleIndex.
		return importer.retrieveAndStorePolarionWorkItemLinkRoles(polarionWorkItemLinkRoleIndex, false);
	}

	private List<PolarionWorkItemType> fetchWorkItemTypes(ExternalCredentials credentials) throws PolarionServerException, PolarionClientException, StorageException {
		PolarionFieldsImporter importer = new PolarionFieldsImporter(credentials,
				polarionDocumentLocation.getProjectId());
		// Unlike fetchCustomFields, the full pair list is passed here, not only its first
		// elements.
		return importer.retrieveIncludedPolarionWorkItemTypes(polarionWorkItemTypeIndex, includedWorkItemTypes);
	}
}
