/*
 * Lets the generic change retrieval read GitHub repositories: the base class asks for a repository
 * connection, and this processor returns one built by its connector, whose settings are filled in
 * by the processor framework as a parameter object.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for GitHub repositories, reading through a {@link GitHubRepositoryConnector}. */
@ASolmeRioProcessor(description = "Change retriever for GitHub")
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/** {@link GitHubRepositoryConnector} */
	@ASolmeRioParameterObject
	public GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new Git connection, asking the connector's helper for the repository
		// URL and installation token again, and logging through this processor's logger.
		return connector.createConnection(getLogger());
	}
}
