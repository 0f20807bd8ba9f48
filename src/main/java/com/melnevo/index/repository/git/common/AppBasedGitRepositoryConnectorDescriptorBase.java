package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Base descriptor of the connectors of platforms that Melnevo reaches as an installed application (GitHub App,
 * Bitbucket Cloud app) instead of through an account.
 */
public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	/** Constructor for a connector of the given type. */
	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
	}
}
