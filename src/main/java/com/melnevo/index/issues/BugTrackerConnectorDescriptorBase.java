package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the descriptors of issue tracker connectors. The options name the account to connect with, the
 * projects whose issues are imported, the custom fields read for each issue and the polling interval. Configuring a
 * project creates one trigger of the tracker's synchronizer, which receives these options as block parameters.
 */
public abstract class BugTrackerConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** Block parameter of the synchronizer holding the connector id. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Block parameter of the synchronizer holding the account identifier. */
	public static final String ACCOUNT_IDENTIFIER_PARAMETER = "account-identifier";

	/** Block parameter of the synchronizer holding the projects (one occurrence each). */
	public static final String PROJECT_PARAMETER = "project";

	/** Block parameter of the synchronizer holding the custom field names (one occurrence each). */
	public static final String CUSTOM_FIELD_PARAMETER = "custom-field";

	/** The attribute of block parameters holding a single value. */
	private static final String VALUE_ATTRIBUTE = "value";

	/** The default polling interval: one minute. */
	private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;

	/** The account holding the URL and the credentials of the issue tracker. */
	@AConfigExposed(name = "Account", description = "The account holding the URL of the issue tracker and the"
			+ " credentials to connect with.")
	protected AccountCredentials accountIdentifier;

	/** The projects whose issues are imported. */
	@AConfigExposed(name = "Projects", description = "The keys of the projects whose issues are imported.")
	protected final List<String> projects = new ArrayList<>();

	/** The names of the custom fields read for each issue. */
	@AConfigExposed(name = "Custom fields", description = "The names of additional fields read for each issue.",
			changeRequiresReAnalysis = false)
	protected final List<String> customFields = new ArrayList<>();

	/** The interval in seconds in which the issue tracker is polled. */
	@AConfigExposed(name = "Polling interval", description = "The interval in seconds in which the issue tracker is"
			+ " polled for changed issues.", changeRequiresReAnalysis = false)
	protected int pollingIntervalSeconds = DEFAULT_POLLING_INTERVAL_SECONDS;

	/** Provides the credentials of the account; set by {@link #init(ConfigurationInitializationContext)}. */
	private IExternalCredentialsProvider credentialsProvider;

	/** Constructor for a connector to the given issue tracker, optionally with the account to use. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTracker, AccountCredentials credentials) {
		super(issueTracker);
		this.accountIdentifier = credentials;
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		credentialsProvider = context.getCredentialsProvider();
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		if (accountIdentifier == null) {
			return null;
		}
		return accountIdentifier.getAccountIdentifier();
	}

	/** Returns the projects whose issues are imported. */
	public List<String> getProjects() {
		return projects;
	}

	/**
	 * Checks that the account exists, that the issue tracker can be reached with it (see
	 * {@link #validateAccountDetails(String, String, String)}) and that it offers all configured custom fields.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		ExternalCredentials credentials = loadCredentials();
		validateAccountDetails(credentials.uri, StringUtils.emptyIfNull(credentials.username),
				StringUtils.emptyIfNull(credentials.password));
		if (customFields.isEmpty()) {
			return;
		}
		try {
			Set<String> availableNames = new HashSet<>();
			for (IssueCustomField field : fetchCustomFields(credentials.uri,
					StringUtils.emptyIfNull(credentials.username), StringUtils.emptyIfNull(credentials.password))) {
				availableNames.add(field.getName());
			}
			for (String customField : customFields) {
				if (!availableNames.contains(customField)) {
					throw new ConnectorValidationException("Custom field '" + customField + "' not found.");
				}
			}
		} catch (URISyntaxException | BugTrackerException | IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Returns the credentials of the configured account. */
	private ExternalCredentials loadCredentials() throws ConnectorValidationException {
		String identifier = getAccountIdentifier();
		if (StringUtils.isEmpty(identifier)) {
			throw new ConnectorValidationException("No account configured.");
		}
		if (credentialsProvider == null) {
			throw new ConnectorValidationException("Account '" + identifier + "' cannot be read.");
		}
		try {
			ExternalCredentials credentials = credentialsProvider.getExternalCredentials(identifier);
			if (credentials == null) {
				throw new ConnectorValidationException("Account '" + identifier + "' does not exist.");
			}
			if (StringUtils.isEmpty(credentials.uri)) {
				throw new ConnectorValidationException("Account '" + identifier + "' has no URL.");
			}
			return credentials;
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Tests whether the issue tracker can be reached at the URL with the credentials, and whether the configured
	 * projects exist.
	 */
	public abstract void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException;

	/** Creates the trigger of the synchronizer importing the issues. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(getAccountIdentifier())) {
			throw new ProjectConfigurationException("No account configured for the " + getName() + " connector.");
		}
		TriggerBuilder triggerBuilder = new TriggerBuilder(getIssueSynchronizerClass(),
				ETriggerConcurrency.ISOLATED);
		String connectorId = getIdentifier();
		if (connectorId == null) {
			connectorId = getName();
		}
		triggerBuilder.addBlockParameter(CONNECTOR_ID_PARAMETER, VALUE_ATTRIBUTE, connectorId);
		triggerBuilder.addBlockParameter(ACCOUNT_IDENTIFIER_PARAMETER, VALUE_ATTRIBUTE, getAccountIdentifier());
		// The scheduler starts the periodic synchronizer once per polling interval.
		triggerBuilder.addBlockParameter(PeriodicAnalysisStepBase.PERIOD_PARAMETER, VALUE_ATTRIBUTE,
				Integer.toString(pollingIntervalSeconds));
		triggerBuilder.addBlockParameters(PROJECT_PARAMETER, VALUE_ATTRIBUTE, projects);
		triggerBuilder.addBlockParameters(CUSTOM_FIELD_PARAMETER, VALUE_ATTRIBUTE, customFields);
		configureAdditionalParameters(triggerBuilder);
		proxy.createTrigger(triggerBuilder);
	}

	/** Returns the class of the synchronizer that imports the issues of this issue tracker. */
	protected abstract Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass();

	/** Adds parameters of the specific issue tracker to the synchronizer's trigger. Adds none by default. */
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// no additional parameters by default
	}

	/** Reads the custom fields that the issue tracker offers. */
	protected abstract List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException, ConnectorValidationException;
}
