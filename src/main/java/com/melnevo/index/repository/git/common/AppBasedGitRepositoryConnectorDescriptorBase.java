package com.melnevo.index.repository.git.common;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base descriptor of the connectors of platforms that Melnevo reaches as an installed application (GitHub App,
 * Bitbucket Cloud app) instead of through an account.
 */
public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	/** The global storage, available after {@link #init(ConfigurationInitializationContext)}. */
	protected SchemaAwareStorageSystem globalStorageSystem;

	/** The access tokens of the installations, available after {@link #init(ConfigurationInitializationContext)}. */
	protected AccessTokenIndex accessTokenIndex;

	/** The template of links to a commit on the platform, with the placeholder {commitId}. */
	protected String commitLinkTemplate;

	/** The template of links to a commit in a merge request, with the placeholders {mergeRequestId} and {commitId}. */
	protected String commitInMergeRequestLinkTemplate;

	/** Constructor for a connector of the given type. */
	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
	}

	/** Also opens the global storage and the access tokens. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		globalStorageSystem = context.getGlobalStorageSystem();
		try {
			accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** The merge request synchronizer takes the repository name as "repository-name" parameter. */
	@Override
	protected String getRepositoryNameBlockParameter() {
		return "repository-name.value";
	}
}
