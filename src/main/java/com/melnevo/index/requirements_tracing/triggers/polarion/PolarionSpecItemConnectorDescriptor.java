package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueCustomField;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionClientException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.polarion.ws.TrackerWebService_types.CustomFieldType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/**
 * Connector for the spec items of Polarion: its {@link PolarionSynchronizer} imports the work items of the configured
 * types in the documents of a Polarion project as spec items. The configured custom fields are Polarion field ids.
 */
public class PolarionSpecItemConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** The id of the Polarion project. */
	@AConfigExposed(name = "Project ID", description = "The id of the Polarion project holding the documents.")
	private String projectId = "";

	/** The space of the documents. */
	@AConfigExposed(name = "Space", description = "The space of the Polarion project holding the documents.")
	private String space = "";

	/** The regular expressions of the names of the imported documents. */
	@AConfigExposed(name = "Document name regexps", description = "Regular expressions of the names of the"
			+ " imported documents.")
	private final List<String> documentNameRegexps = new ArrayList<>();

	/** The imported work item types: the type id, optionally followed by '=' and the abbreviation shown. */
	@AConfigExposed(name = "Included work item types", description = "The imported work item types: the type id,"
			+ " optionally followed by '=' and the abbreviation shown for its items (e.g. 'requirement=REQ').")
	private final List<String> includedWorkItemTypes = new ArrayList<>();

	/** The ids of the imported link roles. */
	@AConfigExposed(name = "Included work item link roles", description = "The ids of the imported link roles.")
	private final List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/** Constructor. */
	public PolarionSpecItemConnectorDescriptor() {
		super(EIssueTracker.POLARION, null);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return (Class<? extends ISolmeRioProcessor>) (Class) PolarionSynchronizer.class;
	}

	/** Adds the document location, the work item types, link roles and custom field ids. */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		triggerBuilder.addBlockParameter("Project ID", "value", projectId);
		triggerBuilder.addBlockParameter("Space", "value", space);
		triggerBuilder.addBlockParameters("Document name regexps", "value", documentNameRegexps);
		for (String type : includedWorkItemTypes) {
			String[] idAndAbbreviation = type.split("=", 2);
			String id = idAndAbbreviation[0].trim();
			triggerBuilder.addBlockParameter("Included work item types", "id", id);
			triggerBuilder.addBlockParameter("Included work item types", "abbreviation", idAndAbbreviation.length > 1
					? idAndAbbreviation[1].trim() : WorkItemUtils.generateWorkItemNameAbbreviation(id));
		}
		triggerBuilder.addBlockParameters("Included work item link roles", "value", includedWorkItemLinkRoles);
		triggerBuilder.addBlockParameters("custom-fields", "value", customFields);
	}

	/** Logs in and reads the work item types of the project. */
	@Override
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			PolarionServiceClient client = login(url, username, password);
			try {
				client.getWorkItemTypes(projectId);
			} finally {
				client.endSession();
			}
		} catch (PolarionClientException | PolarionServerException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Returns the custom fields (named by their ids) that the included work item types define. */
	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws ConnectorValidationException {
		List<IssueCustomField> fields = new ArrayList<>();
		try {
			PolarionServiceClient client = login(url, username, password);
			try {
				for (String type : includedWorkItemTypes) {
					CustomFieldType[] types = client.getDefinedCustomFieldTypes(projectId,
							type.split("=", 2)[0].trim());
					for (int i = 0; types != null && i < types.length; i++) {
						fields.add(new IssueCustomField(types[i].getId(), types[i].getId(), false));
					}
				}
			} finally {
				client.endSession();
			}
		} catch (PolarionClientException | PolarionServerException e) {
			throw new ConnectorValidationException(e);
		}
		return fields;
	}

	/** Returns a client logged in with the credentials. */
	private static PolarionServiceClient login(String url, String username, String password)
			throws PolarionClientException, PolarionServerException {
		PolarionServiceClient client = new PolarionServiceClient(
				new ExternalCredentials(null, url, username, password, null));
		client.login();
		return client;
	}
}
