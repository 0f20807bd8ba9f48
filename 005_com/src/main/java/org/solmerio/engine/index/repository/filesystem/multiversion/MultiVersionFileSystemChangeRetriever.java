/*
 * Change-retrieval processor for a directory whose subfolders each hold one version. It owns a
 * MultiVersionFileSystemRepositoryConnector, filled as a parameter object, and asks it for a
 * connection whenever the base class needs one.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for multi version filesystem. */
@ASolmeRioProcessor(description = "Change retriever for multi version filesystem.")
public class MultiVersionFileSystemChangeRetriever extends
		RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// No init step is needed here, unlike the plain file-system retriever. Each call builds a
		// new connection, and RepositoryException from the connector passes through.
		return connector.createConnection(getLogger());
	}
}
