package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A file system change retriever creating repository-connections of type
 * {@link MultiVersionFileSystemRepositoryConnection}.
 */
public class MultiVersionFileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the connector's step parameters, with this
		// retriever passed as the cancelable.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/** Returns the identifier of the connection. */
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters, so it follows the step configuration rather
		// than this retriever.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
