/*
 * Supplies the engine's change retrieval with a TFS repository connection by delegating to its
 * TfsRepositoryConnector field, marked as a parameter object, which builds the connection from the
 * account, path settings and both TFS indexes.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for TFS version control. */
@ASolmeRioProcessor(description = "Change retriever for TFS")
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@ASolmeRioParameterObject
	public TfsRepositoryConnector connector = new TfsRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Fails with a RepositoryException when the connector has no account credentials; the
		// connection logs through this processor's logger.
		return connector.createConnection(getLogger());
	}
}
