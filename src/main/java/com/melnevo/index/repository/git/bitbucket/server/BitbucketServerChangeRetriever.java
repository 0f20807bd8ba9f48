package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The change retriever of Bitbucket Server repositories: retrieves the commits of a Bitbucket Server repository through a {@link BitbucketServerRepositoryConnector}. */
public class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector. */
	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}
}
