/*
 * Change-retrieval processor for SVN. It owns an SVNRepositoryConnector, filled as a parameter
 * object, and asks it for a connection with this processor's logger whenever the base class needs
 * one.
 */
package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for SVN. */
@ASolmeRioProcessor(description = "Change retriever for SVN")
public class SvnChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// The connector may add default patterns to its own state during this call, and
		// RepositoryException passes through.
		return connector.createConnection(getLogger());
	}

}
