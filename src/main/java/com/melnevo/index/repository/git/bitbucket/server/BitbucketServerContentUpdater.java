package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The content updater of Bitbucket Server repositories: stores the contents of a Bitbucket Server repository through a {@link BitbucketServerRepositoryConnector}. */
public class BitbucketServerContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector. */
	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}
}
