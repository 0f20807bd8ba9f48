package com.melnevo.index.repository;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves the names of the branches of the repository of a connector, e.g. to offer them when configuring a
 * project.
 */
public interface IBranchRetriever {

	/**
	 * Returns the names of the branches of the repository configured by the given connector configuration, accessed
	 * with the given credentials.
	 */
	Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws RepositoryException, ProjectConfigurationException;
}
