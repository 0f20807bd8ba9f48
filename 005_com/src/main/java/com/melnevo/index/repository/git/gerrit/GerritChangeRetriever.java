/*
 * Supplies the Gerrit repository connection to the shared change-retrieval processor base class,
 * which asks for it through createRepositoryConnection; the connection comes from the configurable
 * connector parameter object.
 */
package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The {@link GerritChangeRetriever} retrieves changes from a Gerrit server. */
@ASolmeRioProcessor(description = "Change retriever for Gerrit")
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/** {@link GerritRepositoryConnector} */
	@ASolmeRioParameterObject
	public GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is created on each call from the connector's current settings and is
		// given this processor's logger; any RepositoryException from the connector propagates to
		// the base class.
		return connector.createConnection(getLogger());
	}
}
