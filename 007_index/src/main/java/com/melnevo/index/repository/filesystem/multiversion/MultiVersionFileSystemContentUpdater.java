package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A file system content updater creating repository-connections of type
 * {@link MultiVersionFileSystemRepositoryConnection}.
 */
public class MultiVersionFileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the connector's step parameters, with this
		// updater passed as the cancelable.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/** Returns the identifier of the connection. */
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters, so it follows the step configuration rather
		// than this updater.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
