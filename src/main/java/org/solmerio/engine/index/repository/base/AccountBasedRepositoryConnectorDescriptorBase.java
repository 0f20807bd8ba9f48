package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the descriptors of repository connectors that reach the repository through an account: the account
 * gives the URL of the repository and the credentials. Besides, the range of analyzed revisions and the analyzed
 * branches can be set; they are passed to the connector's processors as block parameters.
 */
public abstract class AccountBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The account holding the URL of the repository and the credentials. */
	@AConfigExposed(name = "Account", description = "The account holding the URL of the repository and the"
			+ " credentials to access it.")
	protected AccountCredentials accountIdentifier;

	/** The path appended to the URL of the account. */
	@AConfigExposed(name = "Path suffix", description = "The path appended to the URL of the account.")
	protected String pathSuffix = "";

	/** The first analyzed date or revision, or null. */
	@AConfigExposed(name = "Start revision", description = "The first analyzed date or revision.")
	protected String startRevision;

	/** The last analyzed date or revision, or null. */
	@AConfigExposed(name = "End revision", description = "The last analyzed date or revision.")
	protected String endRevision;

	/** The regular expressions of the analyzed branches. */
	@AConfigExposed(name = "Included branches", description = "Regular expressions of the analyzed branches.")
	public final List<String> branchIncludePatterns = new ArrayList<>();

	/** The regular expressions of the branches not analyzed. */
	@AConfigExposed(name = "Excluded branches", description = "Regular expressions of the branches not analyzed.")
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/** Whether branches other than the default branch are analyzed. */
	@AConfigExposed(name = "Enable branch analysis", description = "Whether the branches matched by the branch"
			+ " patterns are analyzed besides the default branch.")
	public boolean branchingEnabled = false;

	/** The URL of the repository, from the account (set by {@link #init(ConfigurationInitializationContext)}). */
	protected String url;

	/** The user name of the account, or null. */
	protected String username;

	/** The password of the account, or null. */
	protected String password;

	/** The short description of the connector type. */
	private final String shortDescription;

	/** The description of the connector type. */
	private final String description;

	/** Constructor for a connector type, optionally with the account and the URL of the repository. */
	protected AccountBasedRepositoryConnectorDescriptorBase(String name, String shortDescription, String description,
			AccountCredentials accountIdentifier, String url) {
		super(name);
		this.shortDescription = shortDescription;
		this.description = description;
		this.accountIdentifier = accountIdentifier;
		this.url = url;
	}

	/** Returns the short description of the connector type. */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the description of the connector type. */
	public String getDescription() {
		return description;
	}

	/** Returns the identifier of the account, or null if none is set. */
	public String getAccountIdentifier() {
		if (accountIdentifier == null) {
			return null;
		}
		return accountIdentifier.getAccountIdentifier();
	}

	/** Returns the first analyzed date or revision, or null. */
	public String getStartRevision() {
		return startRevision;
	}

	/** Returns the last analyzed date or revision, or null. */
	public String getEndRevision() {
		return endRevision;
	}

	/** Reads the URL and the credentials of the account, if one is set. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		if (accountIdentifier == null || context.getCredentialsProvider() == null) {
			return;
		}
		try {
			ExternalCredentials credentials = context.getCredentialsProvider()
					.getExternalCredentials(accountIdentifier.getAccountIdentifier());
			if (credentials == null) {
				throw new ProjectConfigurationException(
						"Account '" + accountIdentifier.getAccountIdentifier() + "' does not exist.");
			}
			url = credentials.uri;
			username = credentials.username;
			password = credentials.password;
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		if (accountIdentifier != null) {
			trigger.addBlockParameter("account.identifier", getAccountIdentifier());
		}
		if (startRevision != null) {
			trigger.addBlockParameter("start-revision.value", startRevision);
		}
		if (endRevision != null) {
			trigger.addBlockParameter("end-revision.value", endRevision);
		}
		trigger.addBlockParameter("branching-enabled.value", Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include.pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern", branchExcludePatterns);
	}

	/**
	 * Registers the change retriever for the URL of the repository (with the path suffix), so that a commit hook
	 * announcing a change of the repository schedules it.
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		String repositoryUrl = url;
		if (!StringUtils.isEmpty(pathSuffix)) {
			repositoryUrl = StringUtils.stripSuffix(url, "/") + "/" + StringUtils.stripPrefix(pathSuffix, "/");
		}
		String changeRetriever = getChangeRetrieverBlockName();
		projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null).addMapping(repositoryUrl,
				changeRetriever.substring(changeRetriever.lastIndexOf('.') + 1));
	}
}
