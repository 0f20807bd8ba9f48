package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A content updater creating repository-connections of type {@link GitRepositoryConnection}.
 */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the connector's step parameters, with this
		// updater passed as the cancelable.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/** Returns the identifier of the connection. */
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters, so it follows the step configuration.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
