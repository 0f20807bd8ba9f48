/*
 * Lets the generic content update read GitHub repositories: the base class asks for a repository
 * connection, and this processor supplies one from its connector, a parameter object configured by
 * the processor framework.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for GitHub repositories, reading through a {@link GitHubRepositoryConnector}. */
@ASolmeRioProcessor(description = "Content updater for GitHub")
public class GitHubContentUpdater extends RepositoryContentUpdaterBase {

	/** {@link GitHubRepositoryConnector} */
	@ASolmeRioParameterObject
	public GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call yields a new connection for which the connector requests the repository URL
		// and installation token once more; the connection logs to this processor's logger.
		return connector.createConnection(getLogger());
	}
}
