/*
 * Content-update processor for SVN. It owns an SVNRepositoryConnector, filled as a parameter
 * object, and returns a connection from it, built with this processor's logger, on request.
 */
package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for SVN. */
@ASolmeRioProcessor(description = "Content updater for SVN")
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// Each call builds a new connection, and RepositoryException from the connector propagates
		// unchanged.
		return connector.createConnection(getLogger());
	}
}
