/*
 * Content-update processor for a directory whose subfolders each hold one version. It owns a
 * MultiVersionFileSystemRepositoryConnector, filled as a parameter object, and returns a
 * connection from it on request.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for multi version filesystem. */
@ASolmeRioProcessor(description = "Content updater for multi version filesystem.")
public class MultiVersionFileSystemContentUpdater extends
		RepositoryContentUpdaterBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// No init step is needed before this call. Each call yields a new connection, and
		// RepositoryException from the connector propagates unchanged.
		return connector.createConnection(getLogger());
	}

}
