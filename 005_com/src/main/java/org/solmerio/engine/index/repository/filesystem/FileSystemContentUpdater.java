/*
 * Content-update processor for a plain directory repository, paired with the change retriever of
 * the same package. It owns a FileSystemRepositoryConnector and its own repository-log parameter,
 * read from the r-index attribute. When the base class needs a connection, it hands the connector
 * that log index and the hidden-element flag, then returns a new connection.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;

/** Content updater for filesystem. */
@ASolmeRioProcessor(description = "Content updater for filesystem.")
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** The repository log index. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		// Passes this class's globalLogIndex field, filled from the repository-log parameter. The
		// connector must hold these values before createConnection runs.
		connector.init(hiddenElementConnector, globalLogIndex);
		// Each call builds a separate connection with this processor's logger.
		return connector.createConnection(getLogger());
	}
}
