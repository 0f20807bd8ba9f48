/*
 * Change-retrieval processor for a plain directory repository. It holds a
 * FileSystemRepositoryConnector that is filled as a parameter object and configures it with the
 * hidden-element flag and log index before asking it for a connection.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/** Change retriever for filesystem. */
@ASolmeRioProcessor(description = "Change retriever for filesystem.")
public class FileSystemChangeRetriever
		extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		// init must come first, because createConnection builds the connection from the
		// hidden-element flag that init stores.
		connector.init(hiddenElementConnector, globalLogIndex);
		// Each call creates a new connection that uses this processor's logger.
		return connector.createConnection(getLogger());
	}

}
