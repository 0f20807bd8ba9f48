/*
 * Configures web-hook-based Git connectors. Construction hides the options for detailed line
 * comments and for ignoring yellow findings in comments. Validation additionally requires a
 * configured instance base URL. Project configuration installs or updates the web hook before the
 * inherited configuration runs. The class also adds the account credentials and repository URL as
 * trigger block parameters and names the block parameter that holds the repository name, while
 * subclasses supply the platform-specific hook setup.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;

import java.io.UnsupportedEncodingException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base connector configuration descriptor for Web Hook based Git repository
 * connectors.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase extends
		GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * The position of the findings or test gap badge in merge requests if the connector does not set the option
	 * "Findings badge position": before the description.
	 */
	public static final CommitVotingTriggerBase.EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT =
			CommitVotingTriggerBase.EFindingsBadgePosition.TOP;

	/** Constructor. */
	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
		// These options are not offered for web-hook-based connectors.
		hideOption("Enable Detailed Line Comments");
		hideOption("Ignore Yellow Findings For Comments");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		try {
			// A null base URL fails validation, and storage errors while reading it are wrapped as
			// validation errors as well.
			if (BaseUrlOption.getBaseUrl(serverOptionIndex) == null) {
				throw new ConnectorValidationException(
						"Instance base URL not configured! Please ask your "
								+ "Melnevo administrator to configure the base URL.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		try {
			// The hook is ensured first, so any failure aborts configuration before the inherited
			// project setup runs.
			ensureHookIsConfigured();
		} catch (StorageException | ServiceCallException | UnsupportedEncodingException e) {
			throw new ProjectConfigurationException(e);
		}

		super.configureProject(proxy);
	}

	/**
	 * Ensures that a web hook is installed and up-to-date.
	 */
	protected abstract void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, UnsupportedEncodingException;

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		super.setPullRequestSynchronizerParameters(trigger);
		// Adds the account credentials on top of the inherited synchronizer parameters.
		trigger.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// The connector's url is passed as the repository path.
		trigger.addBlockParameter("repository-path.value", url);
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		return "repository-name.value";
	}
}
